package com.intel.console.server.bean.portal;

/**
 * Tree node type 1, a data center, whose children are rooms.
 */
public class PortalTiDC extends PortalTreeItem {

	protected PortalTiRoom[] children;

	public PortalTiDC() {
		// tree item type of a data center
		this.type = 1;
	}

	public PortalTiRoom[] getChildren() {
		return children;
	}

	public void setChildren(PortalTiRoom[] children) {
		this.children = children;
	}

}
