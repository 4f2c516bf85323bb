/*
 * Runnable that hands one round's power list to one observer, so Monitor can run observers on its
 * thread pool; every observer receives the same list object.
 */
package com.intel.dcm.vmpower.server.service;

import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;

import java.util.List;

class ObserverTask implements Runnable {
	private IObserver ob;
	private List<VmPowerDataWithTime> powerData;

	public ObserverTask(IObserver ob, List<VmPowerDataWithTime> powerData) {
		this.ob = ob;
		this.powerData = powerData;
	}

	@Override
	public void run() {
		this.ob.processData(powerData);
	}
}
