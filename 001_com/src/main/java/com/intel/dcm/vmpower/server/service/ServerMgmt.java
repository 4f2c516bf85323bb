/*
 * Keeps an in-memory table of monitored hosts keyed by host id, each holding a connector opened to
 * its IP on a shared port and set to the sampling interval. Added hosts, removed hosts and IP
 * changes are mirrored into the data store, while hosts restored from the store at construction
 * are not written back, and any that fail to connect are logged and skipped. Every method that
 * reads or changes the table is synchronized on the instance, so a lookup never sees a
 * half-replaced entry.
 */
package com.intel.dcm.vmpower.server.service;

import com.intel.dcm.vmpower.server.connector.IVmConnector;
import com.intel.dcm.vmpower.server.connector.VmConnector;
import com.intel.dcm.vmpower.server.db.IDataLogic;
import com.intel.dcm.vmpower.server.logger.Logger;
import com.intel.dcm.vmpower.server.network.UDPConnException;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;

import java.io.IOException;
import java.util.Hashtable;

public class ServerMgmt implements IServerMgmt {
	/**
	 * Static, so the value set by setPort applies to every instance and to every connect made
	 * after the call.
	 */
	private static int PORT = 1166;
	private Hashtable<Integer, VmServer> servers;

	private IDataLogic dl;

	public ServerMgmt(IDataLogic dl, int samplingInterval) {
		this.dl = dl;

		this.servers = new Hashtable<Integer, VmServer>();
		for (VmServer server : dl.getAllServer()) {
			try {
				// saveToDb is false because these hosts came from the data store already.
				addServerInt(server.getId(), server.getIp(), samplingInterval, false);
			} catch (Exception e) {
				Logger.error("fail to add server when init", e);
			}
		}
	}

	private synchronized void addServerInt(int hostid, String ip, int samplingInterval, boolean saveToDb)
			throws IOException, UDPConnException {
		// The connector is connected and configured before anything is stored, so if either step
		// throws, neither the map nor the data store is changed.
		IVmConnector connector = new VmConnector();
		connector.connect(ip, PORT);
		connector.setInterval(samplingInterval);

		VmServer server = new VmServer(hostid, ip, connector);
		servers.put(hostid, server);

		if (saveToDb) {
			dl.saveServer(hostid, ip);
		}
	}

	@Override
	public synchronized void setPort(int port) {
		ServerMgmt.PORT = port;
	}

	@Override
	public synchronized void setServer(int hostid, String ip, int samplingInterval) throws IOException, UDPConnException {
		VmServer server = servers.get(hostid);
		// For an existing host with the same IP, neither branch below runs and nothing changes.
		if (server == null) {
			addServerInt(hostid, ip, samplingInterval, true);
		} else {
			// A host being removed has its connector disconnected and is taken out of the map.
			if (ip == null || ip.isEmpty()) {
				server.getConnector().disconnect();
				servers.remove(hostid);
				dl.rmServer(hostid);
			} else if (!ip.equals(server.getIp())) {
				// The old connection is closed only after the new connect; if that connect fails, the
				// old entry stays in the map with its connector still open.
				IVmConnector connector = new VmConnector();
				connector.connect(ip, PORT);
				connector.setInterval(samplingInterval);

				server.getConnector().disconnect();

				// A new VmServer replaces the old one rather than updating it, so a caller still
				// holding the old object keeps the old IP and connector.
				VmServer serverWithNewIP = new VmServer(hostid, ip, connector);
				servers.put(hostid, serverWithNewIP);
				
				dl.changeServerIP(hostid, ip);
			}
		}
	}

	@Override
	public synchronized VmServer getServer(int hostid) {
		return servers.get(hostid);
	}

	@Override
	public synchronized VmServer[] getAllServers() {
		// The array is sized and filled under the same lock, so its length always matches the
		// number of values copied.
		VmServer[] allServers = new VmServer[servers.size()];
		int i = 0;
		for (VmServer server : servers.values()) {
			allServers[i++] = server;
		}
		return allServers;
	}
	
	@Override
	public synchronized VmInfo[] getVmInfo(int hostid) throws UDPConnException {
		VmServer server = servers.get(hostid);
		if (server == null) {
			// An unknown hostid gives an empty array rather than null.
			return (new VmInfo[0]);
		}
		// The connector call runs while the lock is held, so other calls on this manager wait
		// until it returns or throws.
		return server.getConnector().getVmInfo();
	}
}
