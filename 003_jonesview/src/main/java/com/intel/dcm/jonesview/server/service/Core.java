/*
 * Publishes one RMI object that builds the server-management, monitoring and event components and
 * forwards remote calls to them. The constructor creates a single DataLogicImpl first and passes
 * it to JvServerMgmt, JvMonitor and Event, with JvServerMgmt also shared by the other two. It
 * registers the data store and the event manager with the monitor, then starts the monitor. Most
 * remote methods only delegate, but getHistogram builds its result here. main binds the object in
 * the local RMI registry, adds a shutdown hook that unbinds it, and then parks the main thread in
 * start() until close() wakes it.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.common.exception.JvException;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.config.Configuration;
import com.intel.dcm.jonesview.server.db.DataLogic;
import com.intel.dcm.jonesview.server.db.DataLogicImpl;
import com.intel.dcm.jonesview.server.entity.JvEntity;
import com.intel.dcm.jonesview.server.rmi.JvRmiInterface;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvHistogram;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;
import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;

public class Core extends UnicastRemoteObject implements JvRmiInterface {
    private static final long serialVersionUID = -1342485316203863606L;

    /**
     * One store instance shared by every component built in the constructor; delServer, the
     * event-data queries and getHistogram also use it directly.
     */
    private DataLogic dataLogic;
    private JvMonitorInterface jvMonitor;
    private JvServerMgmtInterface jvServerMgmt;
    private EventInterface jvEventMgmt;

    protected Core() throws RemoteException {
        super();
        // This default is used only when Configuration.getInstance() returns null; otherwise the
        // configured interval replaces it.
        int samplingInterval = 30;
        Configuration conf = Configuration.getInstance();
        if (conf != null)
            samplingInterval = conf.getSamplingInterval();

        // Order matters: server management needs the store, the monitor and Event both need server
        // management, and Event's constructor reads the known servers to decide which stored
        // events to keep.
        dataLogic = new DataLogicImpl();
        jvServerMgmt = new JvServerMgmt(dataLogic, samplingInterval);
        jvMonitor = new JvMonitor(dataLogic, jvServerMgmt, samplingInterval);
        jvEventMgmt = new Event(dataLogic, jvServerMgmt);
        // EventInterface extends MonitorObserver, which is why the event manager can be registered
        // alongside the store.
        jvMonitor.registerOb(dataLogic);
        jvMonitor.registerOb(jvEventMgmt);
        jvMonitor.start();
    }

    /**
     * Used only as the wait/notify monitor that start() blocks on and close() signals.
     */
    private Object coreLock = new Object();

    @Override
    public int[] getAllServicePort(String ip) throws RemoteException, JvException {
        try {
            return jvServerMgmt.getAllServicePort(ip);
        } catch (Exception e) {
            throw new JvException(e.getMessage(), e);
        }
    }

    @Override
    public void addServer(int serverId, String ip, int servicePort) throws RemoteException, JvException {
        // Reads the monitor's current interval at call time, not the value captured in the
        // constructor.
        int samplingInterval = jvMonitor.getSamplingInterval();
        try {
            jvServerMgmt.addServer(serverId, ip, servicePort, samplingInterval);
        } catch (Exception e) {
            throw new JvException(e.getMessage(), e);
        }
    }

    @Override
    public void delServer(int serverId, boolean deleteData) throws RemoteException, JvException {
        // The server is always removed from management; its event definitions and stored data are
        // dropped only when deleteData is true, and the definitions go first.
        jvServerMgmt.delServer(serverId);
        if (deleteData) {
            jvEventMgmt.removeServerEvent(serverId);
            dataLogic.delServerData(serverId);
        }
    }

    @Override
    public int[] enumerateServers() throws RemoteException, JvException {
        return jvServerMgmt.enumerateServer();
    }

    @Override
    public JvServerData getJvServer(int serverId) throws RemoteException, JvException {
        // Returns null for an unknown id; otherwise copies id, ip, port and auto-event flag into a
        // new transfer object.
        JvServerData server = null;
        JvEntity data = jvServerMgmt.getJvServer(serverId);
        if (data != null) {
            server = new JvServerData();
            server.setId(data.getId());
            server.setIp(data.getIp());
            server.setServicePort(data.getServicePort());
            server.setAutoEvent(data.getAutoEvent());
        }
        return server;
    }

    @Override
    public int defineEvent(JvEvent event) throws RemoteException, JvException {
        return jvEventMgmt.defineEvent(event);
    }

    @Override
    public void setAutoEventStatus(int serverId, boolean status) throws RemoteException, JvException {
        jvEventMgmt.setAutoEventStatus(serverId, status);
    }

    @Override
    public boolean getAutoEventStatus(int serverId) throws RemoteException, JvException {
        return jvEventMgmt.getAutoEventStatus(serverId);
    }

    @Override
    public void removeEvent(int eventId) throws RemoteException, JvException {
        jvEventMgmt.removeEvent(eventId);
    }

    @Override
    public JvEvent[] enumerateEvents(int serverId) throws RemoteException, JvException {
        return jvEventMgmt.enumerateEvents(serverId);
    }

    @Override
    public JvEventData[] queryEventData(int serverId, Date startTime, Date endTime) throws RemoteException, JvException {
        // Goes straight to the store without checking that the server is still managed.
        return dataLogic.queryEventData(serverId, startTime, endTime);
    }

    @Override
    public void removeEventData(int serverId) throws RemoteException, JvException {
        dataLogic.removeEventData(serverId);
    }

    @Override
    public PerformanceData[] getPerformanceData(int serverId, Date startTime, Date endTime) throws RemoteException, JvException {
        // The service port comes from the managed server, so an unknown id yields an empty array
        // rather than a store query.
        JvEntity server = jvServerMgmt.getJvServer(serverId);
        if (server != null)
            return dataLogic.getPerformanceData(serverId, server.getServicePort(), startTime, endTime);
        else
            return new PerformanceData[0];
    }

    /**
     * Builds a 10-bucket distribution of the positive avg values in the range and reports each
     * bucket as a percentage of those samples; limits[i]..limits[i+1] bound bucket i.
     */
    @Override
    public JvHistogram getHistogram(int serverId, Date startTime, Date endTime) throws RemoteException, JvException {
        PerformanceData[] pData = null;
        JvEntity server = jvServerMgmt.getJvServer(serverId);
        if (server != null)
            pData = dataLogic.getPerformanceData(serverId, server.getServicePort(), startTime, endTime);
        else
            pData = new PerformanceData[0];
        // find out max and min value
        int max = 0;
        int min = Integer.MAX_VALUE;
        // Samples with avg <= 0 are skipped here and in the counting loop, so num is exactly the
        // number of values that can land in buckets, and min is at least 1 once num > 0.
        int num = 0; // number of positive samples
        for (PerformanceData data : pData) {
            int tmp = data.getAvg();
            if (tmp <= 0)
                continue;

            if (tmp > max)
                max = tmp;
            if (tmp < min)
                min = tmp;
            num++;
        }

        JvHistogram hist = new JvHistogram();
        hist.setStart(startTime);
        hist.setEnd(endTime);
        // limits holds 11 boundaries for 10 buckets; a value goes into the first bucket i with
        // value <= limits[i+1].
        int numBuckets = 10;
        int[] limits = new int[numBuckets + 1];
        double[] buckets = new double[numBuckets];

        // return empty buckets
        if (num == 0) {
            // With no positive samples, the histogram has dummy limits 0..10 and all-zero buckets,
            // which also avoids dividing by num or min below.
            for (int i = 0; i < limits.length; i++)
                limits[i] = i;
            for (int i = 0; i < buckets.length; i++)
                buckets[i] = 0.0;
            hist.setLimit(limits);
            hist.setBuckets(buckets);
            return hist;
        }

        int range = max - min + 1;
        int ratio = max / min;
        // Rounds range/10 up, so ten widths always cover the range; for example, min 5 and max 50
        // give range 46, width (46+10)/10 = 5 and limits 5, 9, 14, ..., 54, and limits[10] = min +
        // 10*width - 1 is never below max.
        int bucketWidth = (range + numBuckets) / numBuckets;
        limits[0] = min;
        // ratio uses integer division, so max 50 and min 5 give 10 and linear buckets, while min 2
        // and max 2000 give 1000 and logarithmic ones.
        if (ratio < 20) {
            limits[1] = limits[0] + bucketWidth - 1;
            for (int i = 2; i < limits.length; i++)
                limits[i] = limits[i - 1] + bucketWidth;
        } else {
            // wide value spread: use logarithmic bucket limits
            double dmin = Math.log(min);
            double dmax = Math.log(max);
            // Equal steps in log space; for min 2 and max 2000 each step multiplies by
            // 1000^(1/10), about 2, so limits[1] = round(3.99) = 4.
            double dwidth = (dmax - dmin) / numBuckets;
            for (int i = 1; i < limits.length; i++)
                limits[i] = (int) Math.round(Math.exp(dmin + dwidth * i));
            // Forces the top limit above max, so rounding of exp() cannot leave the largest sample
            // outside every bucket.
            limits[limits.length - 1] = max + 1;
        }
        hist.setLimit(limits);

        // find out bucket counts
        for (int i = 0; i < buckets.length; i++)
            buckets[i] = 0;

        for (PerformanceData data : pData) {
            int tmp = data.getAvg();
            if (tmp <= 0)
                continue;

            // Scans upward for the first upper limit at or above the value; bucket 0 also takes
            // values equal to min because its lower edge is never tested.
            for (int i = 0; i < buckets.length; i++) {
                if (tmp > limits[i+1])
                    continue;
                buckets[i] += 1;
                break;
            }
        }

        // find out percentage per bucket
        for (int i = 0; i < buckets.length; i++)
            buckets[i] = buckets[i] * 100f / num;

        // Each count has been scaled to count*100/num; for example, 3 of 12 positive samples
        // becomes 25.0.
        hist.setBuckets(buckets);
        return hist;
    }

    @Override
    public JvTopology getTopology(int id) throws RemoteException, JvException {
        return jvMonitor.getTopology(id);
    }

    /* java RMI handle */
    public static final String RMI_NAME = "//127.0.0.1:1099/JvMgmt";

    public void initRmi() throws RemoteException, MalformedURLException {
        Naming.rebind(RMI_NAME, this);
    }

    /**
     * Blocks the calling thread on coreLock until close() notifies it; an interrupt is logged and
     * the method returns.
     */
    public void start() {
        synchronized (coreLock) {
            try {
                coreLock.wait();
            } catch (InterruptedException e) {
                Logger.error("core was interrupted", e);
            }
        }
    }

    /**
     * Stops the monitor first, then releases the thread waiting in start().
     */
    public void close() {
        jvMonitor.close();
        synchronized (coreLock) {
            coreLock.notify();
        }
    }

    /**
     * Startup order: build the components, bind in the registry, install the unbind hook, then
     * block the main thread in start().
     */
    public static void main(String[] args) {
        try {
            Core jvCore = new Core();
            jvCore.initRmi();

            // On JVM exit the hook only unbinds the name; it swallows any failure, including an
            // unreachable registry.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        Naming.unbind(RMI_NAME);
                        System.out.println("Server was closed!");
                    } catch (Exception e) {
                    }
                }
            });

            System.out.println("Server is started!");
            // The main thread stays here while the RMI and monitor threads do the work.
            jvCore.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
