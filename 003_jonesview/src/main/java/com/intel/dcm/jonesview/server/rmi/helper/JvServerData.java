package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

/* the stored data of a monitored server: its id, IP, service port and automatic event flag (1: on, 0: off) */
public class JvServerData implements Serializable
{
    private static final long serialVersionUID = -6120583372158296624L;
    protected int id;
    protected String ip;
    protected int servicePort;
    protected int autoEvent;

    public JvServerData() { }

    public int getId() { return id; }

    public void setId(final int id) { this.id = id; }

    public String getIp() { return ip; }

    public void setIp(String ip) { this.ip = ip; }

    public int getServicePort() { return servicePort; }

    public void setServicePort(int servicePort) { this.servicePort = servicePort; }

    public int getAutoEvent() { return autoEvent; }

    public void setAutoEvent(final int autoEvent) { this.autoEvent = autoEvent; }
}
