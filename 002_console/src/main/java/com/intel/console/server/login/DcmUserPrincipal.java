/*
 * Carries the logged-in user's name, account id and account type as a serializable Principal, and
 * only the name can change after construction, through setName.
 */
package com.intel.console.server.login;

import java.io.Serializable;
import java.security.Principal;

/**
 * The logged-in user in the session's Subject: name, account id and account type.
 */
public class DcmUserPrincipal implements Principal, Serializable {

    /**
     * Keeps serialized instances readable after recompiling, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -6172580341267006517L;

    private String name;
    private int id;
    private int accountType;

    public DcmUserPrincipal(String name, int id, int accountType) {
        this.name = name;
        this.id = id;
        this.accountType = accountType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getAccountType() {
        return accountType;
    }
}
