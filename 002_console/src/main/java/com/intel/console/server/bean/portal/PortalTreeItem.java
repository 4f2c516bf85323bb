package com.intel.console.server.bean.portal;

import com.intel.console.server.bean.BaseBean;

/**
 * A node of the portal's entity tree: its entity id, title and node type (0 room, 1 data center).
 */
public class PortalTreeItem extends BaseBean {

	private static final long serialVersionUID = -4981626424367802217L;

	protected int id;
	protected String title;
	protected int type;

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
}
