package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;

/**
 * A monitored application server: its id, the address of its latency agent, its service port and
 * whether automatic events are on (1) or off (0).
 */
public class QJvServer extends BaseBean {

    private static final long serialVersionUID = 2407416427004913544L;

    private int id;
    private String ip;
    private int servicePort;
    private int autoEvent;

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

    public int getServicePort() {
        return servicePort;
    }

    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public int getAutoEvent() {
        return autoEvent;
    }

    public void setAutoEvent(int autoEvent) {
        this.autoEvent = autoEvent;
    }
}
