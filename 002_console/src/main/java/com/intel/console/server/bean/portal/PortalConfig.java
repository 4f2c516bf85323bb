/*
 * Holds an int isPortal flag and a portalName string. The flag is an int rather than a boolean, so
 * callers compare its numeric value.
 */
package com.intel.console.server.bean.portal;

import com.intel.console.server.bean.BaseBean;

public class PortalConfig extends BaseBean {

	private static final long serialVersionUID = 1949288676846854763L;

	private int isPortal;

	private String portalName;

	public int getIsPortal() {
		return isPortal;
	}

	public void setIsPortal(int isPortal) {
		this.isPortal = isPortal;
	}

	public String getPortalName() {
		return portalName;
	}

	public void setPortalName(String portalName) {
		this.portalName = portalName;
	}
}
