/*
 * Carries one SNMP trap receiver record as five independent properties, each read and written
 * through a plain getter and setter pair with no checks on the values.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class SnmpTrapRecieverData extends BaseBean {

    private static final long serialVersionUID = 1489503581439710418L;

    private String community;
    private String destination;
    private int id;
    private int ownerId;
    /**
     * An int holds any value here; nothing limits it to the 0–65535 range of a UDP port, so any
     * range check falls to the callers.
     */
    private int port;

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
