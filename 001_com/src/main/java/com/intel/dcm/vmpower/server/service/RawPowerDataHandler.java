/*
 * Callback target for one host's reply in a sampling round: it copies the readings into the
 * round's shared list under this handler's host id, then counts down the round's latch.
 */
package com.intel.dcm.vmpower.server.service;

import com.intel.dcm.vmpower.server.connector.IPowerDataHandler;
import com.intel.dcm.vmpower.server.connector.VmPowerData;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * handler to wrapper and save power data into given list
 */
class RawPowerDataHandler implements IPowerDataHandler {
	int hostid;
	private List<VmPowerData> rawPowerData;
	private CountDownLatch latch;

	public RawPowerDataHandler(int hostid, List<VmPowerData> rawPowerData, CountDownLatch latch) {
		this.hostid = hostid;
		this.rawPowerData = rawPowerData;
		this.latch = latch;
	}

	@Override
	public void processPowerData(VmPowerData[] data) {
		// A null reply adds nothing but still counts down, so Monitor's await does not wait on
		// this host forever.
		if (data != null) {
			for (VmPowerData powerData : data) {
				// Negative power values are dropped; zero is kept.
				if (powerData.power >= 0) {
					// filter invalid data
					rawPowerData.add(new VmPowerData(hostid, powerData.vmid, powerData.power));
				}
			}
		}
		latch.countDown();
	}
}
