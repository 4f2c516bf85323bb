/*
 * Returns the signed-in user's role string together with the PortalConfig that applies to them.
 * Both fields stay null until their setters are called.
 */
package com.intel.console.server.bean.login;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.portal.PortalConfig;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class LoginInfo extends BaseBean {

	private static final long serialVersionUID = -8527182991054717054L;

	private String role;

	private PortalConfig portalConfig;

	@AntiXSSIt
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public PortalConfig getPortalConfig() {
		return portalConfig;
	}

	public void setPortalConfig(PortalConfig portalConfig) {
		this.portalConfig = portalConfig;
	}
}
