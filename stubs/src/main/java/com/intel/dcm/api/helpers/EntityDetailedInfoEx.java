// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.Map;

public class EntityDetailedInfoEx extends EntityDetailedInfo {
	private String dc;
	private String room;
	private String row;
	private String rack;
	private String enclosure;
	private String pathString;
	private Integer[] idPath;
	private Map<Integer, Object> customeAttributes;

	public EntityDetailedInfoEx(int entityId, Property[] entityProperty) {
		super(entityId, entityProperty);
	}

	public String getDc() {
		return dc;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getRow() {
		return row;
	}

	public void setRow(String row) {
		this.row = row;
	}

	public String getRack() {
		return rack;
	}

	public void setRack(String rack) {
		this.rack = rack;
	}

	public String getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(String enclosure) {
		this.enclosure = enclosure;
	}

	public String getPathString() {
		return pathString;
	}

	public void setPathString(String pathString) {
		this.pathString = pathString;
	}

	public Integer[] getIdPath() {
		return idPath;
	}

	public void setIdPath(Integer[] idPath) {
		this.idPath = idPath;
	}

	public Map<Integer, Object> getCustomeAttributes() {
		return customeAttributes;
	}

	public void setCustomeAttributes(Map<Integer, Object> customeAttributes) {
		this.customeAttributes = customeAttributes;
	}
}
