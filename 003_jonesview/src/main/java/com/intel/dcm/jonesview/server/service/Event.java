/*
 * Keeps an in-memory list of alert events that mirrors the events held by DataLogic, checks
 * incoming performance samples against them, and rebuilds the automatic (mode 1) events once a
 * day. The constructor loads the stored events and starts a timer whose task calls
 * updateAutoEvent. That method, defineEvent, setAutoEventStatus and the removal methods all change
 * the shared list while holding the object lock. processData tests each sample against the events
 * matching its device, tests edge values against the first LATENCY_EDGE event, and passes every
 * hit to DataLogic in one call.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.db.DataLogic;
import com.intel.dcm.jonesview.server.db.NodeData;
import com.intel.dcm.jonesview.server.entity.JvEntity;
import com.intel.dcm.jonesview.server.rmi.helper.EdgeData;
import com.intel.dcm.jonesview.server.rmi.helper.JvConditionOperator;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventType;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;
import com.intel.dcm.jonesview.server.rmi.helper.ServerPerformanceInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Event implements EventInterface {
    /**
     * Each add to or remove from this list is paired with dl.saveEvent or dl.removeEvent, so the
     * list and the store hold the same events.
     */
    private LinkedList<JvEvent> jvEvents;
    private Timer timer;
    private DataLogic dl;
    private JvServerMgmtInterface jvServerMgmt;

    private static final String TIMER_THREAD_NAME = "autoEvent";
    public static final int AUTO_EVENT_PERCENTILE = 99;
    private static final long DAY_MS = 24 * 3600 * 1000L;

    public Event(DataLogic dl, JvServerMgmtInterface jvServerMgmt) {
        this.dl = dl;
        this.jvServerMgmt = jvServerMgmt;
        jvEvents = new LinkedList<JvEvent>();
        // Stored events whose server is no longer known are deleted rather than loaded; the global
        // edge event (server -1) belongs to no server and is kept.
        for (JvEvent event : dl.getAllEvents()) {
            // Stored events whose server is no longer known are deleted rather than loaded; server
            // id -1 matches no server, so events with that id are always kept.
            if (event.getServerId() == -1 || jvServerMgmt.getJvServer(event.getServerId()) != null)
                jvEvents.add(event);
            else
                dl.removeEvent(event.getEventId());
        }
        timer = new Timer(TIMER_THREAD_NAME);
        // scheduling the task to start next whole day
        Date now = new Date();
        // Integer division rounds down to a whole multiple of DAY_MS since the epoch, which is the
        // next UTC midnight. For example, if now is 1.5 days after the epoch, (1.5 + 1) days
        // rounds down to 2 days.
        Date firstTime = new Date((now.getTime() + DAY_MS) / DAY_MS * DAY_MS);
        // The task runs on the "autoEvent" thread. Because updateAutoEvent is synchronized, it
        // never interleaves with the public methods.
        timer.scheduleAtFixedRate(new JvAutoEventTask(), firstTime, DAY_MS);
    }

    /**
     * A process-time auto event is attempted for every server. A latency auto event is attempted
     * only when the server's autoEvent flag is 1.
     */
    private synchronized void updateAutoEvent() {
        // remove old auto events (mode 1)
        for (Iterator<JvEvent> it = jvEvents.iterator(); it.hasNext();) {
            JvEvent ev = it.next();
            if (ev.getMode() == 1) {
                dl.removeEvent(ev.getEventId());
                it.remove();
            }
        }
        // create new auto events
        Date endTime = new Date();
        // Every auto threshold is derived from the last seven days of data.
        Date startTime = new Date(endTime.getTime() - 7 * DAY_MS);
        for (JvEntity server : jvServerMgmt.getServers()) {
            createAutoEventNode(server.getId(), startTime, endTime);
            if (server.getAutoEvent() == 1)
                createAutoEvent(server.getId(), server.getServicePort(), startTime, endTime);
        }
        // create auto edge
        createAutoEventEdge(startTime, endTime);
    }

    private void createAutoEventEdge(Date startTime, Date endTime) {
        int threshold = dl.getEdgeThreshold(startTime, endTime);
        // A threshold of 0 or less from the store means no edge auto event is created until the
        // next daily run.
        if (threshold > 0) {
            // define the new event
            JvEvent event = new JvEvent(-1, -1, -1, JvEventType.LATENCY_EDGE,
                    JvConditionOperator.GT, threshold, 1);
            // The id returned by the store replaces the one in the object before it is listed, so
            // a later removeEvent by that id finds it in both places.
            int eId = dl.saveEvent(event);
            event.setEventId(eId);
            jvEvents.add(event);
            Logger.log("Auto event added: " + event.toString());
        }
    }
    private void createAutoEventNode(int id, Date startTime, Date endTime) {
        NodeData[] nodes = dl.getNodeData(id, startTime,
                endTime);
        // The minimum of 10 samples also keeps the index below at 0 or more. For example, 10
        // samples give 10*99/100-1 = 8, the 9th smallest value.
        if (nodes.length >= 10) {
            // sorting the data holds from small to big
            Arrays.sort(nodes, new Comparator<NodeData>() {
                @Override
                public int compare(NodeData p1, NodeData p2) {
                    return p1.getPt() - p2.getPt();
                }
            });
            // get 99 percentile process time condition to create the event
            int threshold = nodes[nodes.length * AUTO_EVENT_PERCENTILE / 100 - 1].getPt();
            if (threshold > 0) {
                // define the new event
                JvEvent event = new JvEvent(-1, id, -1, JvEventType.PROCESS_TIME,
                        JvConditionOperator.GT, threshold, 1);
                int eId = dl.saveEvent(event);
                event.setEventId(eId);
                jvEvents.add(event);
                Logger.log("Auto event added: " + event.toString());
            }
        }

    }
    private void createAutoEvent(int serverId, int port, Date start, Date end) {
        PerformanceData[] perfs = dl.getPerformanceData(serverId, port, start,
                end);
        if (perfs.length >= 10) {
            // sorting the data holds from small to big
            Arrays.sort(perfs, new Comparator<PerformanceData>() {
                @Override
                public int compare(PerformanceData p1, PerformanceData p2) {
                    return p1.getAvg() - p2.getAvg();
                }
            });
            // get 99 percentile latency condition to create the event
            int threshold = perfs[perfs.length * AUTO_EVENT_PERCENTILE / 100 - 1].getAvg();
            if (threshold > 0) {
                // define the new event
                JvEvent event = new JvEvent(-1, serverId, -1, JvEventType.LATENCY_AVG,
                        JvConditionOperator.GT, threshold, 1);
                int id = dl.saveEvent(event);
                event.setEventId(id);
                jvEvents.add(event);
                Logger.log("Auto event added: " + event.toString());
            }
        }
    }

    /**
     * Any user-defined event drops every auto event of its server and turns that server's auto
     * flag off. A later daily run still adds a process-time auto event, because
     * createAutoEventNode ignores the flag.
     */
    @Override
    public synchronized int defineEvent(JvEvent event) {
        // remove automatic events of this server
        for (Iterator<JvEvent> it = jvEvents.iterator(); it.hasNext();) {
            JvEvent e = it.next();
            if (e.getServerId() == event.getServerId() && e.getMode() == 1) {
                dl.removeEvent(e.getEventId());
                it.remove();
            }
        }
        jvServerMgmt.setAutoEventStatus(event.getServerId(), false);
        // The list entry gets the id assigned by the store, so callers can remove it later with
        // that id.
        int id = dl.saveEvent(event);
        event.setEventId(id);
        jvEvents.add(event);
        return id;
    }

    @Override
    public synchronized void removeEvent(int eventId) {
        // An id that is not in the list leaves both the list and the store untouched.
        int toRemove = -1;
        for (int i = 0; i < jvEvents.size(); i++) {
            if (jvEvents.get(i).getEventId() == eventId) {
                toRemove = i;
                break;
            }
        }
        if (toRemove >= 0) {
            jvEvents.remove(toRemove);
            dl.removeEvent(eventId);
        }
    }

    @Override
    public synchronized void removeServerEvent(int serverId) {
        // enumerateEvents returns a separate array, so removing from jvEvents inside this loop
        // does not disturb the iteration. The nested synchronized call reenters the lock already
        // held.
        for (JvEvent event : enumerateEvents(serverId)) {
            jvEvents.remove(event);
            dl.removeEvent(event.getEventId());
        }
    }

    @Override
    public synchronized JvEvent[] enumerateEvents(int serverId) {
        LinkedList<JvEvent> events = new LinkedList<JvEvent>();
        for (JvEvent event : jvEvents) {
            if (event.getServerId() == serverId)
                events.add(event);
        }
        return events.toArray(new JvEvent[0]);
    }

    private JvEventData triggerredEvent(Date timeStamp, ServerPerformanceInfo data, JvEvent event) {
        // Types with no case below, such as LATENCY_EDGE, leave the value at -1. An operator with
        // no case leaves triggerred false.
        int value = -1;
        int threshold = event.getThreshold();
        switch (event.getType()) {
        case LATENCY_AVG:
            value = data.getServiceLatency().getAvg();
            break;
        case LATENCY_95:
            value = data.getServiceLatency().getPercentile();
            break;
        case THROUGHPUT:
            value = data.getServiceLatency().getThroughput();
            break;
        case PROCESS_TIME:
            value = data.getPt();
            break;
        default:
            break;
        }
        boolean triggerred = false;
        switch (event.getOperator()) {
        case GT:
            triggerred = (value > threshold);
            break;
        case GE:
            triggerred = (value >= threshold);
            break;
        case LT:
            triggerred = (value < threshold);
            break;
        case LE:
            triggerred = (value <= threshold);
            break;
        default:
            break;
        }
        // A null result tells processData that nothing fired.
        if (triggerred)
            return new JvEventData(event, value, timeStamp);
        else
            return null;
    }
    @Override
    public synchronized void processData(Date timeStamp, List<ServerPerformanceInfo> pData) {
        LinkedList<JvEventData> eventData = new LinkedList<JvEventData>();
        // first, handle vertex events
        for (ServerPerformanceInfo data : pData) {
            for (JvEvent event : jvEvents) {
                // Only events with a negative other-server id are tested here. Each event is
                // matched by comparing the sample's device id with the event's server id.
                if (data.getServiceLatency().getDeviceId() == event.getServerId() && event.getOtherServerId() < 0) {
                    JvEventData eData = triggerredEvent(timeStamp, data, event);
                    if (eData != null)
                        eventData.add(eData);
                }
            }
        }
        // second, handle edge events
        List<EdgeData> edl = ServerPerformanceInfo.toEdgeList(pData);
        // Edge events are handled apart from the per-sample loop because they compare values from
        // toEdgeList, not the sample fields.
        for (JvEvent event : jvEvents) {
            if (event.getType() != JvEventType.LATENCY_EDGE)
                continue;
            // raise an event for each edge whose value exceeds the threshold
            for (EdgeData ed : edl) {
                // The edge rule always uses greater-than, whatever operator the event holds.
                if (ed.getValue() > event.getThreshold())
                    eventData.add(new JvEventData(event.getEventId(), ed.getSource(), ed.getDestination(), JvEventType.LATENCY_EDGE, 
                            JvConditionOperator.GT, event.getThreshold(), ed.getValue(), timeStamp));
            }
            // only the first edge event is handled
            break;
        }
        // send event to data logic for saving
        dl.saveEventData(eventData);
    }

    @Override
    public synchronized void setAutoEventStatus(int serverId, boolean status) {
        // An unknown server id does nothing, and its auto flag is left as it is.
        JvEntity server = jvServerMgmt.getJvServer(serverId);
        if (server == null)
            return;
        JvEvent[] es = enumerateEvents(serverId);
        int length = es.length;
        // remove the automatic latency event of this server
        for (int i = 0; i < length; i++) {
            // Only the automatic LATENCY_AVG event is replaced. The automatic process-time event
            // of the server stays.
            if (es[i].getMode() == 1 && es[i].getType() == JvEventType.LATENCY_AVG)
                removeEvent(es[i].getEventId());
        }
        jvServerMgmt.setAutoEventStatus(serverId, status);

        // --> create new event if status is true (on)
        if (status) {
            Date endTime = new Date();
            Date startTime = new Date(endTime.getTime() - 7 * DAY_MS);
            // Turning the flag on rebuilds the latency event at once from the last seven days,
            // instead of waiting for the next daily run.
            createAutoEvent(serverId, server.getServicePort(), startTime, endTime);
        }
    }

    @Override
    public synchronized boolean getAutoEventStatus(int serverId) {
        // The flag is owned by the server management object; this class only forwards the query.
        return jvServerMgmt.getAutoEventStatus(serverId);
    }

    /* Timer tasks */
    private class JvAutoEventTask extends TimerTask {
        @Override
        public void run() {
            // An exception that escapes run stops the Timer thread, so no later daily update would
            // happen.
            updateAutoEvent();
        }
    }
}
