package com.intel.dcm.vmpower.server.rmi.helper;

import java.io.Serializable;

/* the stored data of a host running a VM power agent: its id and IP */
public class VmServerData implements Serializable
{
    private static final long serialVersionUID = -2740163816307557918L;
    protected int id;
    protected String ip;

    public VmServerData() { }

    public int getId() { return id; }

    public void setId(final int id) { this.id = id; }

    public String getIp() { return ip; }

    public void setIp(final String ip) { this.ip = ip; }
}
