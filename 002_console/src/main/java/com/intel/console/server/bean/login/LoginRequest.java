/*
 * Holds the fields of a login request; name, domain and login time have setters, while password
 * and type have only getters, so within this class those two keep null and 0 unless filled
 * reflectively.
 */
package com.intel.console.server.bean.login;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.NoLinkFilter;
import com.intel.console.server.infrastructure.security.NoScriptFilter;

public class LoginRequest extends BaseBean {

    private static final long serialVersionUID = 2471472708940118454L;

    private String domain;
    private String loginTime;
    private String name;
    private String password;
    private int type;

    public String getDomain() {
        return domain;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public String getName() {
        return name;
    }

    /**
     * Both annotations come from the security package, which defines their effect; here they mark
     * only the password getter.
     */
    @NoScriptFilter
    @NoLinkFilter
    public String getPassword() {
        return password;
    }

    public int getType() {
        return type;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public void setName(String name) {
        this.name = name;
    }

}
