package com.intel.dcm.vmpower.server.service;

import com.intel.dcm.vmpower.server.connector.IVmConnector;
import com.intel.dcm.vmpower.server.rmi.helper.VmServerData;

/**
 * VM Power Server
 *
 * the VM Power agent has static information, such as hostid and IP, and a
 * connector that interacts with the real agent
 */
public class VmServer extends VmServerData {
	/**
	 * Server entry pairing the stored id and ip with the live connector used to reach its agent.
	 */
	private static final long serialVersionUID = 7213316502573644354L;
	
	protected IVmConnector connector;

	public VmServer(int hostid, String ip, IVmConnector connector) {
		super();
		this.id = hostid;
		this.ip = ip;
		this.setConnector(connector);
	}

	public IVmConnector getConnector() {
		return connector;
	}

	public void setConnector(IVmConnector connector) {
		this.connector = connector;
	}
}
