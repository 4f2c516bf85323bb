package com.intel.dcm.vmpower.server.service;

import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;

import java.util.List;

/**
 * observer to handle VM Power data
 */
public interface IObserver {
	/**
	 * Called on a pool thread; the list is shared by all observers of one round and should not be
	 * changed.
	 */
	public void processData(List<VmPowerDataWithTime> powerData);
}
