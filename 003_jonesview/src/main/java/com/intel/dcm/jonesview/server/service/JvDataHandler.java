/*
 * Turns one server's latency reply into a ServerPerformanceInfo and appends it to a queue shared
 * by all handlers of the same sampling round. JvMonitor creates one handler per connected server,
 * passing that server's id and service port, and hands it to getServiceLatency. It then waits on
 * the shared latch, which handleData counts down once per call whatever happens, so the round can
 * finish even when a reply is null or malformed. Front-end and back-end peer identifiers are
 * resolved to server ids through the management interface.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.common.ServerLatencyEx;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceInfoBean;
import com.intel.dcm.jonesview.server.rmi.helper.ServerPerformanceInfo;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

class JvDataHandler implements CmdDataHandler {

    private int id;
    private int port;
    private ConcurrentLinkedQueue<ServerPerformanceInfo> container;
    private JvServerMgmtInterface jvServerMgmt;
    private CountDownLatch latch;

    public JvDataHandler(int id, int port,
            ConcurrentLinkedQueue<ServerPerformanceInfo> perfDataContainer,
            JvServerMgmtInterface jvServerMgmt, CountDownLatch latch) {
        this.id = id;
        this.port = port;
        this.container = perfDataContainer;
        this.jvServerMgmt = jvServerMgmt;
        this.latch = latch;
    }

    @Override
    public int handleData(Object unknown, int errorCode) {
        try {
            if (unknown != null) {
                // Any other payload type throws ClassCastException here; the catch below logs it
                // and nothing is queued for this server.
                ServerLatencyEx data = (ServerLatencyEx) unknown;
                ServerPerformanceInfo spi = new ServerPerformanceInfo();
                spi.setPt(data.getPt());
                spi.setPort(port);
                spi.setServiceLatency(new PerformanceInfoBean(id, data
                        .getPerServiceLatency().avg, data.getPerServiceLatency().percentile, data.getPerServiceLatency().throughput));
                //front end
                ArrayList<PerformanceInfoBean> feList = new ArrayList<PerformanceInfoBean>();
                for (int i = 0; i < data.getFrontEnds().length; i++) {
                    int cid = jvServerMgmt.getServerId(data.getFrontEnds()[i].identify);
                    // JvServerMgmt.getServerId returns 0 for "ALL_CLIENTS" and -1 for an unknown
                    // IP. Those, and a peer resolving to this same server, are logged and dropped,
                    // so every kept bean names another known server.
                    if (cid <= 0 || cid == id) {
                        Logger.error("Invalid identify for frontends: "
                                + data.getFrontEnds()[i].identify);
                    } else {
                        feList.add(new PerformanceInfoBean(cid,
                                data.getFrontEnds()[i].avg, data.getFrontEnds()[i].percentile, 
                                data.getFrontEnds()[i].throughput));
                    }
                }
                spi.setFrontEnds(feList.toArray(new PerformanceInfoBean[0]));
                //back end
                ArrayList<PerformanceInfoBean> beList = new ArrayList<PerformanceInfoBean>();
                for (int i = 0; i < data.getBackEnds().length; i++) {
                    int cid = jvServerMgmt.getServerId(data.getBackEnds()[i].identify);
                    if (cid <= 0 || cid == id) {
                        Logger.error("Invalid identify for backends: "
                                + data.getBackEnds()[i].identify);
                    } else {
                        beList.add(new PerformanceInfoBean(cid,
                                data.getBackEnds()[i].avg, data.getBackEnds()[i].percentile,
                                data.getBackEnds()[i].throughput));
                    }
                }
                spi.setBackEnds(beList.toArray(new PerformanceInfoBean[0]));
                // The record is queued only after both peer lists are built, so an exception
                // partway leaves the queue unchanged.
                container.add(spi);
            }
            return 0;
        } catch (Exception e) {
            Logger.error("Error while put latency to container: "
                    + e.getMessage());
            // Failure also returns 0, so the return value does not tell callers whether anything
            // was queued.
            return 0;
        } finally {
            // Releasing in finally gives exactly one count per call, including the null-reply
            // path, which the latch sized to the server count relies on.
            latch.countDown();
        }
    }
}
