/*
 * Serializable per-device latency and throughput figures without a time or port, used by
 * ServerPerformanceInfo for its service latency and its front and back ends.
 * ServerPerformanceInfo.toEdgeList reads only deviceId and avg from these beans.
 */
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

/* this class describe the performance details of device in the topology display.*/
public class PerformanceInfoBean implements Serializable
{
    private static final long serialVersionUID = -8951094790855291591L;
    private int deviceId;
    /**
     * ServerPerformanceInfo.toEdgeList adds this value as edge weight for back ends and subtracts
     * it for front ends.
     */
    private int avg;
    private int percentile;
    private int throughput;
    
    /**
     * Leaves every field at zero.
     */
    public PerformanceInfoBean() { }
    
    public PerformanceInfoBean(final int deviceId, final int avg, final int percentile, final int throughput) 
    {
        this.deviceId = deviceId;
        this.avg = avg;
        this.percentile = percentile;
        this.throughput = throughput;
    }
    
    @Override
    public String toString() {
        return "PerformanceInfoBean [deviceId=" + deviceId + ", avg=" + avg + ", percentile=" + percentile + ", throughput=" + throughput + "]";
    }
    
    public int getDeviceId() { return deviceId; }

    public void setDeviceId(int deviceId) { this.deviceId = deviceId; }
    
    public int getAvg() { return avg; }

    public void setAvg(int avg) { this.avg = avg; }

    public int getPercentile() { return percentile; }

    public void setPercentile(int percentile) { this.percentile = percentile; }

    public int getThroughput() { return throughput; }

    public void setThroughput(int throughput) { this.throughput = throughput; }

}
