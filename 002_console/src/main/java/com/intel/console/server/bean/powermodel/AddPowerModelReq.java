/*
 * Carries a description and a server id; only the description has a setter, so serverId stays 0
 * unless filled reflectively.
 */
package com.intel.console.server.bean.powermodel;

import com.intel.console.server.bean.BaseBean;

public class AddPowerModelReq extends BaseBean {

    private static final long serialVersionUID = -2138209792487874981L;

    private String description;
    private int serverId;

    public String getDescription() {
        return description;
    }

    public int getServerId() {
        return serverId;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
