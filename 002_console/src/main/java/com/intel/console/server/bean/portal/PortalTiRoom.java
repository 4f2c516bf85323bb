package com.intel.console.server.bean.portal;

/**
 * Leaf tree node of type 0, a room.
 */
public class PortalTiRoom extends PortalTreeItem {

	public PortalTiRoom() {
		// tree item type of a room
		this.type = 0;
	}
}
