/*
 * Keeps the registry of monitored servers. serverList maps id to a connected entity and reserveMap
 * maps IP back to id; the constructor, addServer and delServer keep the two in step, and addServer
 * and delServer also write through to DataLogic. Every change to membership or connection sets
 * toSetFilter. setClientFilter, which JvMonitor calls at the start of each sampling run, then
 * pushes the full IP list to every connected server once. Public methods other than the
 * constructor and getAllServicePort synchronize on the instance.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.common.exception.JvIllegalArg;
import com.intel.dcm.jonesview.common.exception.UDPConnException;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.Connector;
import com.intel.dcm.jonesview.server.db.DataLogic;
import com.intel.dcm.jonesview.server.entity.JvEntity;

import java.io.IOException;
import java.util.Hashtable;

public class JvServerMgmt implements JvServerMgmtInterface {

    /**
     * These values are stored on each entity and in the store as its auto-event status.
     */
    private static final int AUTO_EVENT_ENABLE = 1;
    private static final int AUTO_EVENT_DISABLE = 0;
    private Hashtable<Integer, JvEntity> serverList;
    private Hashtable<String, Integer> reserveMap;
    private DataLogic dl;
    /**
     * Dirty flag consumed and reset by setClientFilter.
     */
    private boolean toSetFilter = false;

    public JvServerMgmt(DataLogic dataLogic, int samplingInterval) {
        this.dl = dataLogic;
        this.serverList = new Hashtable<Integer, JvEntity>();
        this.reserveMap = new Hashtable<String, Integer>();
        JvEntity servers[] = dl.getAllServers();
        // A server whose connect or setup throws is logged and left out of both maps, although it
        // stays in the store.
        for (JvEntity server : servers) {
            try {
                server.setConector(new Connector());
                server.connect();
                server.setInterval(samplingInterval);
                server.setServicePort(server.getServicePort());
                serverList.put(server.getId(), server);
                reserveMap.put(server.getIp(), server.getId());
            } catch (Exception e) {
                Logger.error("fail to add server when init", e);
            }
        }
        toSetFilter = true;
    }

    @Override
    public int[] getAllServicePort(String ip) throws IOException, UDPConnException {
        // A throwaway entity with id -1 and port 0 is never registered; it exists only to ask the
        // host at this IP for its service ports.
        JvEntity entity = new JvEntity(-1, ip, 0, AUTO_EVENT_ENABLE, new Connector());
        entity.connect();
        return entity.getAllServicePort();
    }

    @Override
    public synchronized void addServer(int id, String ip,
            int servicePort, int samplingInterval) throws IOException,
            UDPConnException, JvIllegalArg {
        // Checked before any connection is attempted, so a bad port leaves the registry and store
        // untouched.
        if (servicePort < 0 || servicePort > 65535) {
            throw new JvIllegalArg("invalid port number");
        }
        JvEntity server = new JvEntity(id, ip, servicePort,
                AUTO_EVENT_ENABLE, new Connector());
        server.connect();
        server.setInterval(samplingInterval);
        server.setServicePort(servicePort);
        // An existing id is replaced, in the store as well, its old IP no longer maps to it and
        // its old connection is closed.
        JvEntity old = serverList.put(id, server);
        if (old != null) {
            reserveMap.remove(old.getIp(), id);
            old.disconnect();
        }
        // Delete then save keeps a single stored row for this id.
        dl.deleteServer(id);
        dl.saveServer(server);
        // If another id already used this IP, its mapping is overwritten, so getServerId resolves
        // the IP to the newest id.
        reserveMap.put(ip, id);

        toSetFilter = true;
    }

    @Override
    public synchronized void delServer(int id) {
        // The stored row is deleted even when the id is not registered in memory.
        dl.deleteServer(id);
        JvEntity server = serverList.get(id);
        if (server != null) {
            serverList.remove(id);
            reserveMap.remove(server.getIp());
            server.disconnect();
            toSetFilter = true;
        }
    }

    @Override
    public synchronized int[] enumerateServer() {
        // Ids come out in Hashtable iteration order, not sorted.
        int ids[] = new int[serverList.size()];
        int i = 0;
        for (Integer id : serverList.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    @Override
    public synchronized JvEntity[] getServers() {
        // The array is new, but its entities are the registry's own objects, so JvMonitor's
        // reconnect and sampling act on shared state.
        JvEntity servers[] = new JvEntity[serverList.size()];
        int i = 0;
        for (JvEntity server : serverList.values()) {
            servers[i++] = server;
        }
        return servers;
    }

    @Override
    public synchronized JvEntity getJvServer(int serverId) {
        return serverList.get(serverId);
    }

    @Override
    public synchronized void setAutoEventStatus(int id, boolean status) {
        JvEntity server = serverList.get(id);
        int autoevent = status ? AUTO_EVENT_ENABLE : AUTO_EVENT_DISABLE;
        // The store is written only on an actual change of status for a registered server.
        if (server != null && server.getAutoEvent() != autoevent) {
            server.setAutoEvent(autoevent);
            dl.setAutoEventStatus(id, autoevent);
        } else {
            return; //no change
        }
    }

    @Override
    public synchronized boolean getAutoEventStatus(int id) {
        JvEntity server = serverList.get(id);
        if (server == null) {
            return false;
        } else {
            return server.getAutoEvent() == AUTO_EVENT_ENABLE ? true
                    : false;
        }
    }

    @Override
    public synchronized int getServerId(String serverIdentify) {
        // JvDataHandler treats both 0 and -1 as invalid peers.
        if ("ALL_CLIENTS".equals(serverIdentify)) {
            return 0;
        } else {
            Integer id = reserveMap.get(serverIdentify);
            if (id == null) {
                return -1;
            } else {
                return id;
            }
        }
    }
    
    @Override
    public synchronized void reconnectServer(JvEntity server, int samplingInterval){
        server.connect();
        server.setInterval(samplingInterval);
        server.setServicePort(server.getServicePort());
        // Setting the flag makes the next sampling run send the client list to the reconnected
        // server.
        toSetFilter = true;
    }

    @Override
    public synchronized void setClientFilter() {
        if (toSetFilter) {
            // The list includes the IPs of servers that are currently disconnected.
            String ips[] = reserveMap.keySet().toArray(new String[0]);
            // With no IPs nothing is sent, yet the flag is still cleared below; the next
            // membership change sets it again.
            if (ips.length > 0) {
                for (JvEntity server : serverList.values()) {
                    if(!server.isConnected()){
                        continue;
                    }
                    // The reply is ignored; only sending the list matters.
                    server.setClients(ips, new CmdDataHandler() {
                        @Override
                        public int handleData(Object unknown, int errorCode) {
                            return 0;
                        }
                    });
                }
            }

            toSetFilter = false;
        }
    }
}
