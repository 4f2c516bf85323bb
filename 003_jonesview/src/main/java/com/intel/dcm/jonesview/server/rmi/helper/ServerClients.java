package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

/*
 * this class describes the client devices of the server
 */
public class ServerClients implements Serializable{

    /**
     * Fixed serialVersionUID for transfer over RMI.
     */
    private static final long serialVersionUID = -6820502562036181863L;
    private int id; //client device ID
    /**
     * Performance records for the client devices of this server; null until it is set.
     */
    private PerformanceData[] clients;
    
    public ServerClients() { }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public PerformanceData[] getClients() { return clients; }

    public void setClients(PerformanceData[] clients) { this.clients = clients; }
    
}
