/*
 * Serializable bean pairing a setting name with its string value, plus a currentUser flag; the
 * strings come from the two-argument constructor or the setters and are read back through getters
 * marked @AntiXSSIt.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class ConfigurationData extends BaseBean {

    private static final long serialVersionUID = 267785079028856130L;

    private String name;

    private String value;

    /**
     * Neither constructor sets this, so it stays false until setCurrentUser is called.
     */
    private boolean currentUser;

    public ConfigurationData() {
    }

    public ConfigurationData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    @AntiXSSIt
    public String getName() {
        return this.name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @AntiXSSIt
    public String getValue() {
        return this.value;
    }

    public boolean isCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(boolean currentUser) {
        this.currentUser = currentUser;
    }

}
