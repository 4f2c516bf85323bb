package com.intel.console.server.vmpower;

import com.intel.console.server.bean.BaseBean;

/**
 * Request of vmSetServer: the host id and the address of its VM power agent; an empty ip removes
 * the host.
 */
public class VmSetServerRequest extends BaseBean {

    private static final long serialVersionUID = -6214939907651420137L;

    private int id;
    private String ip;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
