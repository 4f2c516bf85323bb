/*
 * Remote RMI contract of the VM power monitor, keyed by an integer host id: set and read a host's
 * agent address, list the host's VMs, and fetch its timestamped power samples between two dates.
 */
package com.intel.dcm.vmpower.server.rmi;

import com.intel.dcm.vmpower.common.exception.VmPowerException;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;
import com.intel.dcm.vmpower.server.rmi.helper.VmServerData;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

public interface VmPowerRmiInterface extends Remote {
	public void setServer(int hostid, String ip) throws RemoteException, VmPowerException;

	public VmServerData getServer(int hostid) throws RemoteException, VmPowerException;

	public VmInfo[] getVmInfo(int hostid) throws RemoteException, VmPowerException;

	public VmPowerDataWithTime[] getPowerData(int hostid, Date start, Date end) throws RemoteException,
			VmPowerException;
}
