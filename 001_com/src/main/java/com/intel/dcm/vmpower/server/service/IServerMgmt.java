package com.intel.dcm.vmpower.server.service;

import com.intel.dcm.vmpower.server.network.UDPConnException;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;

import java.io.IOException;

/**
 * server management, provide functions of setting up connections to VM power
 * agents
 */
public interface IServerMgmt {
	/**
	 * Connects to the agent at ip; an empty ip removes a known host.
	 */
	void setServer(int hostid, String ip, int samplingInterval) throws IOException, UDPConnException;

	VmServer getServer(int hostid);

	/**
	 * Returns a copy of the current registrations, so callers may iterate without holding the
	 * lock.
	 */
	VmServer[] getAllServers();

	VmInfo[] getVmInfo(int hostid) throws UDPConnException;

	/** set port number of VM power agent */
	void setPort(int port);
}
