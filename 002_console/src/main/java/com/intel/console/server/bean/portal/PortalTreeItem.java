/*
 * Holds one tree node's display data with getters and mostly setters; the fields are protected, so
 * subclasses and classes of this package may set them directly.
 */
package com.intel.console.server.bean.portal;

import com.intel.console.server.bean.BaseBean;

/**
 * A node of the portal's entity tree: its entity id, title and node type (0 room, 1 data center).
 */
public class PortalTreeItem extends BaseBean {

	private static final long serialVersionUID = -4981626424367802217L;

	protected int id;
	protected String title;
	/**
	 * No setter exists, so the type is set only through that protected access; otherwise it reads
	 * 0.
	 */
	protected int type;
	/**
	 * Stored as given; nothing here builds it from the temperature or power values.
	 */
	protected String tooltip;
	protected int temperature;
	protected int power;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}
}
