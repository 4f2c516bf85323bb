/*
 * Holds the outcome of one power-control task as three settable values: an entity id, an IP
 * address string and an integer result. No setter checks its input, and unset fields keep 0 or
 * null.
 */
package com.intel.console.server.bean.PowerControl;

import com.intel.console.server.bean.BaseBean;

public class PowerControlTaskInfo extends BaseBean {

    private static final long serialVersionUID = -5621509836007676L;

    private int entity_id;
    private String ip;
    private int result;

    public int getEntity_id() {
        return entity_id;
    }

    public void setEntity_id(int entity_id) {
        this.entity_id = entity_id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
