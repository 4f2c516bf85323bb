/*
 * Serializable record of one device, holding an id, a value, a latency and a problem code, which
 * JvTopology carries in its devices array to RMI clients.
 */
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

/* this class describe one device of the communication between nodes in a host */
public class DeviceData implements Serializable
{
    /**
     * Serialization checks this UID, so changing it makes objects written with the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = -7455924042890264264L;
    private int id;
    private int value; // either IP or PORT
    private int latency;
    private int problem;
        
    /**
     * Leaves every field at zero.
     */
    public DeviceData() { }
        
    public DeviceData(final int id, final int value, final int latency, final int problem)
    {
        this.id = id;
        this.value = value;
        this.latency = latency;
        this.problem = problem;
    }
        
    public int getId() { return id; }
    
    public void setId(final int id) { this.id = id; }
    
    public int getValue() { return value; }
    
    public void setValue(final int value) { this.value = value; }
    
    public int getProblem() { return problem; }
    
    public void setProblem(final int problem) { this.problem = problem; }
    
    public int getLatency() { return latency; }
    
    public void setLatency(int latency) { this.latency = latency; }
    
}
