/*
 * Holds two strings, dc and room, for a room configuration, read and written only through their
 * accessors.
 */
package com.intel.console.server.bean.misc;

import com.intel.console.server.bean.BaseBean;

public class PortalRoomConfigurationData extends BaseBean {

	private static final long serialVersionUID = -1952336265071067365L;

	private String dc;

	private String room;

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

}
