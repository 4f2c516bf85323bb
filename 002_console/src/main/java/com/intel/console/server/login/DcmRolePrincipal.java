package com.intel.console.server.login;

import java.io.Serializable;
import java.security.Principal;

/**
 * The role of the logged-in user in the session's Subject ("dcm_admin", "dcm_guest",
 * "dcm_poweruser" or "dcm_tenantuser").
 */
public class DcmRolePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 3364187450275318106L;

    private String name;

    public DcmRolePrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
