/*
 * Declares the operations clients invoke through Java RMI, keyed by integer server, event and data
 * ids, with range queries bounded by start and stop Dates. Every method declares RemoteException,
 * which Remote interfaces require for transport failures, and JvException for errors the
 * implementation raises. Results are arrays or objects from the helper package, so those types
 * must be able to cross the RMI boundary.
 */
package com.intel.dcm.jonesview.server.rmi;

import com.intel.dcm.jonesview.common.exception.JvException;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvHistogram;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;
import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

public interface JvRmiInterface extends Remote
{
    public int[] getAllServicePort(final String ip) throws RemoteException, JvException;

    /**
     * Registers a server under an id the caller chooses, together with an ip string and a pt
     * value.
     */
    void addServer(final int id, final String ip, final int pt) throws RemoteException, JvException;

    void delServer(final int id, final boolean disableEvent) throws RemoteException, JvException;

    int[] enumerateServers() throws RemoteException, JvException;
    
    public JvServerData getJvServer(final int id) throws RemoteException, JvException;

    int defineEvent(final JvEvent event) throws RemoteException, JvException;
    
    void setAutoEventStatus(final int serverid, final boolean enable) throws RemoteException, JvException;
    
    boolean getAutoEventStatus(final int serverid) throws RemoteException, JvException;

    void removeEvent(final int eventid) throws RemoteException, JvException;
    
    JvEvent[] enumerateEvents(final int serverid) throws RemoteException, JvException;
    
    JvEventData[] queryEventData(final int id, final Date start, final Date stop) throws RemoteException, JvException;
    
    void removeEventData(final int id) throws RemoteException, JvException;
    
    PerformanceData[] getPerformanceData(final int id, final Date start, final Date stop) throws RemoteException, JvException;

    /**
     * Unlike the other range queries, this one returns a single histogram object rather than an
     * array.
     */
    JvHistogram getHistogram(final int id, final Date start, final Date stop) throws RemoteException, JvException;

    /**
     * Takes the server ID configured by the client.
     */
    JvTopology getTopology(final int id) throws RemoteException, JvException;
}
