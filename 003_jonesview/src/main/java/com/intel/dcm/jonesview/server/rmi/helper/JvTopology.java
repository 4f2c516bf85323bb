package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

/* this class describe the server internal communication in the topology display. */
public class JvTopology implements Serializable 
{
    /**
     * Fixed serialVersionUID; getTopology returns this class over RMI.
     */
    private static final long serialVersionUID = 4927948129602148119L;
    private EdgeDataEx[] edges; //the information of the traffic between nodes
    private DeviceData[] devices; // the details of network element

    /**
     * Returns the array itself, so changes made by the caller show up in this object.
     */
    public EdgeDataEx[] getEdges() { return edges; }

    public void setEdges(EdgeDataEx[] edges) { this.edges = edges; }

    public DeviceData[] getDevices() { return devices; }

    public void setDevices(DeviceData[] devices) { this.devices = devices; }
 
}
