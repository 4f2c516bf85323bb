/*
 * Wraps the application-performance server's RMI interface as static console calls. Every call
 * looks the stub up anew, so no connection state is kept here. RemoteException and JvException are
 * turned into a ConsoleException through failed, which also logs them. Time-range queries run
 * checkRange first, and event definitions check their enum names first, so bad input fails before
 * the registry is contacted.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.jonesview.common.exception.JvException;
import com.intel.dcm.jonesview.server.rmi.JvRmiInterface;
import com.intel.dcm.jonesview.server.rmi.helper.JvConditionOperator;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventType;
import com.intel.dcm.jonesview.server.rmi.helper.JvHistogram;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;
import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the application-performance server (003_jonesview) over RMI: it is looked up as
 * JvMgmt in the RMI registry that the console setting RMI_REGISTRY names (host:port).
 */
public class QReqHandler {

    /**
     * Must match the name under which the server is bound, or every lookup fails.
     */
    private static final String RMI_NAME = "JvMgmt";

    /** events defined by a user fire once; the server's own automatic events have mode 1 */
    private static final int ONE_SHOT = 0;

    /**
     * Private constructor: the class has only static members.
     */
    private QReqHandler() {
    }

    private static JvRmiInterface lookup() throws ConsoleException {
        // With RMI_REGISTRY set to, for example, localhost:1099, this gives
        // //localhost:1099/JvMgmt.
        String url = "//" + Configuration.getProperty(InternalProperty.RMI_REGISTRY.toString()) + "/" + RMI_NAME;
        try {
            return (JvRmiInterface) Naming.lookup(url);
        } catch (Exception e) {
            // Any lookup failure becomes a ConsoleException with code -1: a malformed URL, no
            // registry, or no binding.
            throw new ConsoleException("application performance server is not reachable at " + url + ": "
                    + e.getMessage(), e, -1);
        }
    }

    /**
     * Logs and returns instead of throwing, so callers write throw failed(e) and the compiler sees
     * the method end there.
     */
    private static ConsoleException failed(Exception e) {
        AppLogger.error("application performance server call failed", e);
        return new ConsoleException("application performance server call failed: " + e.getMessage(), e, -1);
    }

    private static void checkRange(QSearch search) throws ConsoleIllegalArgumentException {
        // Start equal to end passes, since after is strict. A null bound or a reversed range is
        // refused before any remote call.
        if (search.getStart() == null || search.getEnd() == null || search.getStart().after(search.getEnd())) {
            throw new ConsoleIllegalArgumentException("start and end must be given, start not after end",
                    -1895890944);
        }
    }

    /**
     * True when the server is bound in the registry and answers.
     */
    public static boolean jvGetStatus() {
        try {
            // enumerateServers serves only as a probe and its result is discarded; any failure,
            // the lookup included, gives false.
            lookup().enumerateServers();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The service ports that the latency agent at the address sees.
     */
    public static int[] jvGetPorts(IpString ip) throws ConsoleException {
        try {
            return lookup().getAllServicePort(ip.getIp());
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * Starts monitoring a server; the server turns its automatic events on.
     */
    public static void jvAddServer(QJvServer server) throws ConsoleException {
        try {
            lookup().addServer(server.getId(), server.getIp(), server.getServicePort());
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * Moves a monitored server to another address or service port; its automatic-event state
     * stays as it was.
     */
    public static void jvUpdateServer(QJvServer server) throws ConsoleException {
        // Looked up outside the try, so a lookup failure reaches the caller directly from lookup
        // rather than through failed.
        JvRmiInterface rmi = lookup();
        try {
            // Read before addServer because, as jvAddServer notes, adding turns automatic events
            // on; old is the only record of the previous state.
            JvServerData old = rmi.getJvServer(server.getId());
            if (old == null) {
                // An id the server does not know is refused before anything is changed.
                throw new ConsoleIllegalArgumentException("unknown server " + server.getId(), -1895890944);
            }
            rmi.addServer(server.getId(), server.getIp(), server.getServicePort());
            // Restores the state read above: autoEvent 1 means on, any other value off.
            rmi.setAutoEventStatus(server.getId(), old.getAutoEvent() == 1);
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * Turns the server's automatic events on (autoEvent 1) or off.
     */
    public static void jvSetServer(QJvServer server) throws ConsoleException {
        try {
            // Only autoEvent 1 switches on; 0 or any other value switches off.
            lookup().setAutoEventStatus(server.getId(), server.getAutoEvent() == 1);
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * Stops monitoring the server and drops its events and data.
     */
    public static void jvDelServer(IdRequest req) throws ConsoleException {
        try {
            lookup().delServer(req.getId(), true);
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * The server with the id (none if unknown), or every monitored server for an id of 0 or less.
     */
    public static JvServerData[] jvGetServer(IdRequest req) throws ConsoleException {
        JvRmiInterface rmi = lookup();
        try {
            // An id of 5 asks only for server 5. An id of 0 or -1 first asks the server for all
            // ids, which costs one extra remote call.
            int[] ids = req.getId() > 0 ? new int[] {req.getId()} : rmi.enumerateServers();
            List<JvServerData> servers = new ArrayList<JvServerData>();
            for (int id : ids) {
                JvServerData server = rmi.getJvServer(id);
                // Ids unknown to the server come back null and are left out, so an unknown id
                // yields an empty array.
                if (server != null) {
                    servers.add(server);
                }
            }
            return servers.toArray(new JvServerData[servers.size()]);
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * Defines a one-shot event from the bean and returns the id the server gives it.
     */
    public static IdResponse jvDefineEvent(QJvEvent event) throws ConsoleException {
        JvEvent jvEvent;
        try {
            // The -1 id is passed as is; the caller gets the id that defineEvent returns.
            jvEvent = new JvEvent(-1, event.getServerId(), event.getOtherServerId(),
                    JvEventType.valueOf(event.getType()), JvConditionOperator.valueOf(event.getOperator()),
                    event.getThreshold(), ONE_SHOT);
        } catch (IllegalArgumentException | NullPointerException e) {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for a null one. Both become an argument error before any lookup.
            throw new ConsoleIllegalArgumentException("unknown event type or operator: " + event.getType() + " "
                    + event.getOperator(), -1895890944);
        }
        try {
            return new IdResponse(lookup().defineEvent(jvEvent));
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    public static void jvRmEvent(IdRequest req) throws ConsoleException {
        try {
            lookup().removeEvent(req.getId());
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * The events defined on the server with the id.
     */
    public static JvEvent[] jvEnumerateEvent(IdRequest req) throws ConsoleException {
        try {
            return lookup().enumerateEvents(req.getId());
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    public static JvEventData[] jvQueryEventData(QSearch search) throws ConsoleException {
        checkRange(search);
        try {
            return lookup().queryEventData(search.getId(), search.getStart(), search.getEnd());
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    public static void jvRmEventData(IdRequest req) throws ConsoleException {
        try {
            lookup().removeEventData(req.getId());
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * Same range rule as the other queries: a null or reversed range fails without contacting the
     * server.
     */
    public static PerformanceData[] jvGetPerfData(QSearch search) throws ConsoleException {
        checkRange(search);
        try {
            return lookup().getPerformanceData(search.getId(), search.getStart(), search.getEnd());
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    public static JvHistogram jvGetHistogram(QSearch search) throws ConsoleException {
        checkRange(search);
        try {
            return lookup().getHistogram(search.getId(), search.getStart(), search.getEnd());
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }

    /**
     * The traffic between monitored servers; the servlet passes -1 when no id is given.
     */
    public static JvTopology jvGetTopology(int id) throws ConsoleException {
        // The id is passed unchanged, -1 included; this method gives it no meaning of its own.
        try {
            return lookup().getTopology(id);
        } catch (RemoteException | JvException e) {
            throw failed(e);
        }
    }
}
