/*
 * Serializable sample of one device's average latency, percentile and throughput at a time and
 * port, with the client device it relates to. JvRmiInterface.getPerformanceData returns arrays of
 * these for a Date window. ServerClients groups them under one id. The constructor is the only one
 * and takes all seven values, so every instance is fully filled.
 */
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;
import java.util.Date;

/* this class describe the server internal performance data related to client devices */
public class PerformanceData implements Serializable
{
     private static final long serialVersionUID = 7265429428918087480L;
     private int deviceId; //this is the device that has performance data to BE
     private int clientId; //this is the client device that has performance data to FE
     /**
      * The constructor, getTime and setTime store and return this Date reference without copying
      * it, so a caller who changes the Date also changes this record.
      */
     private Date time;
     private int port;
     private int avg; //average latency
     private int percentile;
     private int throughput;
     
     public PerformanceData(final int deviceId, final int clientId, final Date time, final int port, final int avg, final int percentile, final int throughput) 
     {
         this.deviceId = deviceId;
         this.clientId = clientId;
         this.time = time;
         this.port = port;
         this.avg = avg;
         this.percentile = percentile;
         this.throughput = throughput;
     }
     
     @Override
     public String toString() {
         // Formats time with Date.toString, and prints null if no time was set.
         return "PerformanceData [deviceId=" + deviceId + ", clientId=" + clientId + ", time=" + this.time + ", port=" + port + ", avg=" + avg + ", percentile=" + percentile + ", throughput=" + throughput + "]";
     }

    public int getDeviceId() { return deviceId; }

    public void setDeviceId(int deviceId) { this.deviceId = deviceId; }

    public Date getTime() { return time; }

    public void setTime(Date time) { this.time = time; }

    public int getAvg() { return avg; }

    public void setAvg(int avg) { this.avg = avg; }

    public int getPercentile() { return percentile; }

    public void setPercentile(int percentile) { this.percentile = percentile; }

    public int getThroughput() { return throughput; }

    public void setThroughput(int throughput) { this.throughput = throughput; }

    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }

    public int getClientId() { return clientId; }

    public void setClientId(int clientId) { this.clientId = clientId;}
     
}
