package com.intel.dcm.vmpower.server.rmi.helper;

import java.io.Serializable;

/* one virtual machine of a host, as its agent reports it */
public class VmInfo implements Serializable
{
    private static final long serialVersionUID = 3518004475927302113L;
    private int id;
    private String name;

    public VmInfo(final int id, final String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }
}
