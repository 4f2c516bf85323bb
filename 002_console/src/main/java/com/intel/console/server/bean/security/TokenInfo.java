/*
 * Holds the outcome of a token request: an error code, the token string and a role, each with a
 * plain getter and setter.
 */
package com.intel.console.server.bean.security;

import com.intel.console.server.bean.BaseBean;

public class TokenInfo extends BaseBean {

    private static final long serialVersionUID = -2607824239766567043L;

    /**
     * Nothing here ties errorCode to tokenString; a caller reads both, as either may be unset.
     */
    private int errorCode;
    private String tokenString;
    private String role;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getTokenString() {
        return tokenString;
    }

    public void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
