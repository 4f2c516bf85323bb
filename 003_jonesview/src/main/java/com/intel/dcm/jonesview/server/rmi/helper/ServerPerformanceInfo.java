/*
 * Holds one server's performance figures and is serializable so it can be sent over RMI.
 * toEdgeList turns a list of these into weighted directed edges between device ids. For each entry
 * it adds an edge from the service device to every back end, and from every front end to the
 * service device. addToList merges repeated source and destination pairs by summing their values.
 */
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* this class describe the server internal performance data related to client devices */
public class ServerPerformanceInfo implements Serializable
{
    /**
     * Kept fixed so serialized instances stay compatible when this class is recompiled.
     */
    private static final long serialVersionUID = -3288868208534949770L;
    private int pt; //process time of the server, as its agent reports it.
    private int port; //value is 0, when using ip and port scheme. Otherwise, it is non-zero service port value.
    private PerformanceInfoBean serviceLatency; //Per client service latency, average.
    private PerformanceInfoBean[] frontEnds; //Frontends of the server.
    private PerformanceInfoBean[] backEnds; //Backends of the server.
    
    public ServerPerformanceInfo() { }
    
    @Override
    public String toString() {
        return "ServerPerformanceInfo [pt=" + pt + ", port=" + port + ", serviceLatency=" + serviceLatency + ", frontEnds=" + Arrays.toString(frontEnds) + ", backEnds=" + Arrays.toString(backEnds) + "]";
    }
    
    /**
     * A linear search keeps at most one edge per ordered (start, end) pair, so (5,7) and (7,5)
     * remain separate edges.
     */
    private static void addToList(List<EdgeData> edl, int start, int end, int value) {
        EdgeData entry = null;
        for (EdgeData ed : edl) {
            if ((ed.getSource() == start) && (ed.getDestination() == end)) {
                //found the entry
                entry = ed;
                break;
            }
        }
        if (entry != null) {
            entry.setValue(entry.getValue() + value);
        } else {
            edl.add(new EdgeData(start, end, value));
        }
    }
    
    public static List<EdgeData> toEdgeList(final List<ServerPerformanceInfo> siList) 
    {
        List<EdgeData> edl = new ArrayList<EdgeData>();
        // Each entry needs non-null serviceLatency, frontEnds and backEnds, or this loop throws
        // NullPointerException. An empty siList yields an empty list.
        for (ServerPerformanceInfo spi : siList) {
            int start = spi.getServiceLatency().getDeviceId();
            for (PerformanceInfoBean pib : spi.getBackEnds()) {
                int end = pib.getDeviceId();
                addToList(edl, start, end, pib.getAvg());
            }
            // Saves the service device id before start is reused for the front ends. Example:
            // service 5, back end 7 with avg 10, and front end 3 with avg 4 give (5,7,10) and
            // (3,5,-4).
            int end = start;
            for (PerformanceInfoBean pib : spi.getFrontEnds()) {
                start = pib.getDeviceId();
                // Front-end averages are added negated, so they subtract from any value already
                // recorded on the same pair.
                addToList(edl, start, end, -pib.getAvg());
            }
        }
        return edl;
    }

    public int getPt() { return pt; }

    public void setPt(int pt) { this.pt = pt; }

    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }

    public PerformanceInfoBean getServiceLatency() { return serviceLatency; }

    public void setServiceLatency(PerformanceInfoBean serviceLatency) { this.serviceLatency = serviceLatency; }

    public PerformanceInfoBean[] getFrontEnds() { return frontEnds; }

    public void setFrontEnds(PerformanceInfoBean[] frontEnds) { this.frontEnds = frontEnds; }

    public PerformanceInfoBean[] getBackEnds() { return backEnds; }

    public void setBackEnds(PerformanceInfoBean[] backEnds) { this.backEnds = backEnds; }
    
}
