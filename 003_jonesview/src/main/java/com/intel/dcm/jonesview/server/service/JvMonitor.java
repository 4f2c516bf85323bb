/*
 * Samples latency from every registered server on a fixed period, keeps the latest round for
 * topology queries and hands a copy to registered observers. start schedules a timer task every
 * samplingInterval seconds. Each run refreshes client filters, reconnects lost servers, asks each
 * connected one for latency through a JvDataHandler and blocks on a latch until every request has
 * been answered or has failed. The collected queue is then copied into topologyData under its lock
 * and, as a separate list, submitted to each observer on a thread pool. getTopology builds devices
 * and edges from that copy and, for a positive id, marks problems on everything reachable from
 * that server.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.db.DataLogic;
import com.intel.dcm.jonesview.server.entity.JvEntity;
import com.intel.dcm.jonesview.server.rmi.helper.DeviceData;
import com.intel.dcm.jonesview.server.rmi.helper.EdgeDataEx;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventType;
import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceInfoBean;
import com.intel.dcm.jonesview.server.rmi.helper.ServerPerformanceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JvMonitor implements JvMonitorInterface {

    /**
     * Used both for the timer period and for rounding sample timestamps, each time multiplied by
     * 1000 to get milliseconds.
     */
    private final int samplingInterval; //sampling interval in seconds
    private JvServerMgmtInterface jvServerMgmt;
    private DataLogic dl;
    private Timer timer;
    /**
     * Filled concurrently by the JvDataHandler callbacks of the current round and cleared at the
     * start of the next one.
     */
    private ConcurrentLinkedQueue<ServerPerformanceInfo> perfData;
    /**
     * Guarded by synchronizing on itself, because getTopology reads it from caller threads while
     * the timer thread replaces it.
     */
    private List<ServerPerformanceInfo> topologyData;
    private List<MonitorObserver> oblist;
    private ExecutorService obs;
    private final static String TIMER_THREAD_NAME = "JvMonitor";

    public JvMonitor(DataLogic dl, JvServerMgmtInterface jvServerMgmt,
            int samplingInterval) {
        this.dl = dl;
        this.jvServerMgmt = jvServerMgmt;
        this.samplingInterval = samplingInterval;
        obs = Executors.newCachedThreadPool();
        perfData = new ConcurrentLinkedQueue<ServerPerformanceInfo>();
        topologyData = new LinkedList<ServerPerformanceInfo>();
        oblist = new LinkedList<MonitorObserver>();
        timer = new Timer(TIMER_THREAD_NAME);
    }

    private class JvMonitorTask extends TimerTask {

        @Override
        public void run() {
            retrievePefData();
        }
    }

    private void retrievePefData() {
        // Starting empty means a server that does not reply this round has no entry rather than a
        // stale one from the previous round.
        perfData.clear();
        jvServerMgmt.setClientFilter();
        JvEntity allServers[] = jvServerMgmt.getServers();
        LinkedList<JvEntity> serversTobeMonitor = new LinkedList<JvEntity>();
        if (allServers.length == 0) {
            Logger.log("No server to be monitorred!");
            return;
        }
        // A disconnected server is only reconnected here and is not sampled this round; it is
        // sampled on a later run once isConnected reports true.
        for (JvEntity server : allServers) { //reconnect server if connection is lost
            if (server.isConnected()) {
                serversTobeMonitor.add(server);
            } else {
                Logger.log("Reconnect to server " + server.getIp());
                jvServerMgmt.reconnectServer(server, samplingInterval);
            }
        }
        if (serversTobeMonitor.size() == 0){
            Logger.log("No server can be connected!");
            return;
        }

        // The latch expects one count per queried server: from handleData, or from the catch below
        // when issuing the request itself throws.
        CountDownLatch latch = new CountDownLatch(serversTobeMonitor.size());
        for (JvEntity server : serversTobeMonitor) {
            try {
                server.getServiceLatency(new JvDataHandler(server.getId(),
                        server.getServicePort(), perfData, jvServerMgmt, latch));
            } catch (Exception e) {
                latch.countDown();
                Logger.error(e.getMessage());
            }
        }
        try {
            latch.await();
            LinkedList<ServerPerformanceInfo> dataList = new LinkedList<ServerPerformanceInfo>();
            Date curTimeStamp = new Date();
            // Rounds the timestamp down to the interval so every sample of a round shares one
            // aligned time. With samplingInterval 5, interval is 5000 ms and a clock of 1234567 ms
            // becomes 1230000.
            long interval = samplingInterval * 1000;
            Date timeStamp = new Date((curTimeStamp.getTime() / interval)
                    * interval);
            synchronized (topologyData) {
                topologyData.clear();
                topologyData.addAll(perfData);
            }
            // Observers get their own list, so clearing perfData on the next run does not change
            // what they are still processing; all observers of one round share this list.
            dataList.addAll(perfData);
            for (MonitorObserver ob : oblist) {
                obs.submit(new ObServerTask(timeStamp, ob, dataList));
            }
        } catch (InterruptedException e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Register Observer
     *
     * @param ob Instance of class MonitorObserver
     */
    @Override
    public void registerOb(MonitorObserver ob) {
        oblist.add(ob);
    }

    @Override
    public int getSamplingInterval() {
        return samplingInterval;
    }

    @Override
    public void start() {
        // The first sample is taken one full interval after start, not immediately.
        timer.scheduleAtFixedRate(new JvMonitorTask(), samplingInterval * 1000,
                samplingInterval * 1000);
    }

    @Override
    public void close() {
        timer.cancel();
    }

    @Override
    public JvTopology getTopology(int id) {
        JvTopology tpg = new JvTopology();
        ArrayList<EdgeDataEx> edl = new ArrayList<EdgeDataEx>();
        ArrayList<DeviceData> ddl = new ArrayList<DeviceData>();

        synchronized (topologyData) {
            for (ServerPerformanceInfo spi : topologyData) {
                int src = spi.getServiceLatency().getDeviceId();
                ddl.add(new DeviceData(src, spi.getPt(), spi.getServiceLatency()
                        .getAvg(), 0));
                for (PerformanceInfoBean pib : spi.getBackEnds()) {
                    int dst = pib.getDeviceId();
                    addToList(edl, src, dst, pib.getAvg(), pib.getAvg(), -1);
                }
                // Roles swap for front ends: the peer becomes the source and this server the
                // destination.
                int dst = src;
                for (PerformanceInfoBean pib : spi.getFrontEnds()) {
                    src = pib.getDeviceId();
                    addToList(edl, src, dst, -pib.getAvg(), -1, pib.getAvg());
                }
            }
        }

        tpg.setEdges(edl.toArray(new EdgeDataEx[0]));
        tpg.setDevices(ddl.toArray(new DeviceData[0]));

        // Thresholds are looked up and problems marked only for a positive id; otherwise the plain
        // topology is returned. A missing event leaves a threshold at -1, which disables that
        // check in trackIssue.
        if (id > 0) {
            int edgeThreshold = -1;
            // The edge threshold comes from one event with device -1, so it applies to every edge.
            JvEvent edgeEvent = dl.getEvent(-1, -1, JvEventType.LATENCY_EDGE);
            if (edgeEvent != null) {
                edgeThreshold = edgeEvent.getThreshold();
            }
            Hashtable<Integer, Integer> nodeThresholds = new Hashtable<Integer, Integer>();
            Hashtable<Integer, Integer> serviceThresholds = new Hashtable<Integer, Integer>();
            int ntd = -1;
            int std = -1;
            for (DeviceData dd : ddl) {
                JvEvent nodeEvent = dl.getEvent(dd.getId(), -1, JvEventType.PROCESS_TIME);
                ntd = -1;
                if (nodeEvent != null) {
                    ntd = nodeEvent.getThreshold();
                }
                nodeThresholds.put(dd.getId(), ntd);
                JvEvent serviceEvent = dl.getEvent(dd.getId(), -1, JvEventType.LATENCY_AVG);
                std = -1;
                if (serviceEvent != null) {
                    std = serviceEvent.getThreshold();
                }
                serviceThresholds.put(dd.getId(), std);
            }
            trackIssue(id, tpg, nodeThresholds, serviceThresholds, edgeThreshold, new LinkedList<Integer>());
            return tpg;
        } else {
            return tpg;
        }
    }

    /**
     * Finds an existing edge by exact source and destination with a linear scan. A match
     * accumulates value, while srcVal and dstVal are replaced only by positive values, so the -1
     * passed by the other side never overwrites a real reading. A new edge starts with problem 0.
     */
    private void addToList(List<EdgeDataEx> edl, int src, int dst, int value, int srcValue, int dstValue) {
        EdgeDataEx entry = null;
        for (EdgeDataEx ed : edl) {
            if (ed.getSource() == src && ed.getDestination() == dst) {
                entry = ed;
                break;
            }
        }
        if (entry != null) {
            entry.setValue(entry.getValue() + value);
            if (srcValue > 0) {
                entry.setSrcVal(srcValue);
            }
            if (dstValue > 0) {
                entry.setDstVal(dstValue);
            }
        } else {
            edl.add(new EdgeDataEx(src, dst, value, srcValue, dstValue, 0));
        }
    }

    /**
     * Depth-first walk along outgoing edges from id, marking the device and each traversed edge
     * whose values exceed their thresholds. The device is checked against its PROCESS_TIME
     * threshold first and against its LATENCY_AVG threshold only if the first does not fire. q
     * holds the destinations on the current path, so a cycle stops once a destination repeats, but
     * a device reachable by several paths is visited once per path.
     */
    private void trackIssue(int id, JvTopology tpg,
            Hashtable<Integer, Integer> nodeThresholds,
            Hashtable<Integer, Integer> serviceThresholds,
            int edgeThreshold, LinkedList<Integer> q) {
        DeviceData oneDD = null;
        for (DeviceData dd : tpg.getDevices()) {
            if (dd.getId() == id) {
                oneDD = dd;
                break;
            }
        }
        Integer ddThreshold = nodeThresholds.get(id);
        Integer ssThreshold = serviceThresholds.get(id);
        // A destination that sent no record this round has no device and no thresholds, so that
        // branch ends here with a log entry.
        if (oneDD == null || ddThreshold == null || ssThreshold == null) {
            Logger.error("invalid topology data or id");
            return;
        } else {
            if (ddThreshold > 0 && oneDD.getValue() > ddThreshold) {
                oneDD.setProblem(1);
            } else if (ssThreshold > 0 && oneDD.getLatency() > ssThreshold) {
                oneDD.setProblem(1);
            }
        }
        for (EdgeDataEx edge : tpg.getEdges()) {
            if (id == edge.getSource()) {
                if (q.contains(edge.getDestination())) {
                    // When a destination is already on the path, that edge is skipped and the
                    // remaining outgoing edges of this node are still checked.
                    continue;
                } else {
                    if (edgeThreshold > 0 && edge.getValue() > edgeThreshold) {
                        edge.setProblem(1);
                    }
                    // Pushed before the recursive call and popped after it, so q holds only the
                    // current path and sibling branches do not block each other.
                    q.addLast(edge.getDestination());
                    trackIssue(edge.getDestination(), tpg, nodeThresholds, serviceThresholds, edgeThreshold, q);
                    q.removeLast();
                }
            }
        }
    }
}
