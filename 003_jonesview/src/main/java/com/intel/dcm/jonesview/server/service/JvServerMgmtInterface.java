/*
 * Contract for keeping the set of monitored servers: adding, removing and reconnecting them,
 * looking them up by id or by IP identify, and pushing the client filter to them.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.common.exception.JvIllegalArg;
import com.intel.dcm.jonesview.common.exception.UDPConnException;
import com.intel.dcm.jonesview.server.entity.JvEntity;

import java.io.IOException;

public interface JvServerMgmtInterface {

    public int[] getAllServicePort(String ip) throws IOException, UDPConnException;

    public void addServer(int id, String ip,
            int servicePort, int samplingInterval) throws IOException,
            UDPConnException, JvIllegalArg;

    public void delServer(int id);

    public int[] enumerateServer();

    public JvEntity[] getServers();

    public JvEntity getJvServer(int serverId);

    public void setAutoEventStatus(int id, boolean status);

    public boolean getAutoEventStatus(int id);

    public int getServerId(String serverIdentify); //return -1 if not find else id

    /**
     * JvMonitor calls this on every sampling tick before it requests latency.
     */
    public void setClientFilter();

    public void reconnectServer(JvEntity server, int samplingInterval);
}
