/*
 * Defines storage operations for hosts and their power readings; because it extends IObserver, any
 * implementation also has to provide the observer methods.
 */
package com.intel.dcm.vmpower.server.db;

import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;
import com.intel.dcm.vmpower.server.service.IObserver;
import com.intel.dcm.vmpower.server.service.VmServer;

import java.util.Date;

public interface IDataLogic extends IObserver {
	public VmServer[] getAllServer();
	public void saveServer(int id, String ip);
	public void rmServer(int id);
	public void changeServerIP(int id, String newIP);
	public VmPowerDataWithTime[] getPowerData(int id, Date startTime, Date endTime);
}
