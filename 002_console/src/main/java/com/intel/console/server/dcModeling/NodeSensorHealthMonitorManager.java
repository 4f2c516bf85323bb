/*
 * Runs monitor on a daemon timer. Each round lists the servers, asks the stub for their latest
 * health, and compares each server's non-normal components with the set kept from the previous
 * round in faulty. Components that were faulty before and now read normal go to the back-to-normal
 * history, and then the server's set is replaced. faulty lives only in memory, so it starts empty
 * in each new process.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the component health of every server from the management server each interval and keeps
 * its history in "T_Component_Fault_History": a row when a component reports a fault, and a row
 * when a component that had a fault reports normal again.
 */
public class NodeSensorHealthMonitorManager {

    /** Seconds between two reads. */
    static int interval = 60;

    /**
     * Compared case-insensitively with each component's status; any other status counts as a
     * fault.
     */
    private static final String NORMAL = DeviceWithComponentFault.Status.NORMAL.toString();

    private static final NodeSensorHealthMonitorManager instance = new NodeSensorHealthMonitorManager();

    /** The components of each server that had a fault at the last read. */
    private final Map<Integer, Set<String>> faulty = new HashMap<Integer, Set<String>>();
    private Timer timer;

    public static NodeSensorHealthMonitorManager getInstance() {
        return instance;
    }

    public synchronized void init() {
        if (timer == null) {
            timer = new Timer("Node Sensor Health Monitor", true);
            // The period is interval seconds in milliseconds, read once here, so changing interval
            // later does not affect a running timer; the first round runs at once.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    monitor();
                }
            }, 0, interval * 1000L);
        }
    }

    public synchronized void close() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * synchronized keeps rounds from overlapping on faulty, whether run by the timer or called
     * directly.
     */
    synchronized void monitor() {
        try {
            int[] nodes = DcmStub.enumerateEntities(-1, EntityType.NODE);
            for (HealthData data : DcmStub.getLatestHealthDataById(nodes, "ALL")) {
                Set<String> now = new HashSet<String>();
                ArrayList<String> recovered = new ArrayList<String>();
                // null for a server first seen this round, so none of its normal components count
                // as recovered.
                Set<String> before = faulty.get(data.getEntityId());
                for (HealthRawData component : data.getHealthRawData()) {
                    // Any status other than normal, in any letter case, marks the component as
                    // faulty this round.
                    if (!component.getStatus().equalsIgnoreCase(NORMAL)) {
                        now.add(component.getComponentname());
                    } else if (before != null && before.contains(component.getComponentname())) {
                        recovered.add(component.getComponentname());
                    }
                }
                // The whole reading goes to the fault history, while recovered holds only the
                // components that were in before and now read normal.
                DatabaseAccess.getInstance().addServerComponentFaultHistory(data);
                DatabaseAccess.getInstance().addServerComponentBackToNormalHistory(data.getEntityId(), recovered,
                        NORMAL);
                // Replaces the set instead of merging it, so the next round compares against this
                // round's faults only.
                faulty.put(data.getEntityId(), now);
            }
        } catch (ConsoleStubException | ConsoleDbException e) {
            // A stub or database failure ends the rest of the round; servers not yet handled keep
            // their previous sets until a later round.
            AppLogger.error("Node sensor health monitor round failed: " + e.getMessage());
        }
    }
}
