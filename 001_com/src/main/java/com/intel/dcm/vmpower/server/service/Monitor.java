package com.intel.dcm.vmpower.server.service;

import com.intel.dcm.vmpower.server.connector.GetVmPowerCallback;
import com.intel.dcm.vmpower.server.connector.VmPowerData;
import com.intel.dcm.vmpower.server.logger.Logger;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * monitor that periodically calls agent to retrieve VM power data
 */
public class Monitor implements IMonitor {

	/**
	 * In seconds; converted to milliseconds for the timer and for timestamp rounding.
	 */
	private int samplingInterval;
	private IServerMgmt serverManager;

	private Timer timer;
	private List<VmPowerData> rawPowerData;

	private LinkedList<IObserver> obList;
	private ExecutorService obs;

	private static final String TIMER_THREAD_NAME = "VM Power Monitor";

	public Monitor(IServerMgmt serverManager, int samplingInterval) {
		this.serverManager = serverManager;
		this.samplingInterval = samplingInterval;
		this.obs = Executors.newCachedThreadPool();
		this.rawPowerData = Collections.synchronizedList(new LinkedList<VmPowerData>());
		this.obList = new LinkedList<IObserver>();

		timer = new Timer(TIMER_THREAD_NAME);
	}

	/**
	 * task to retrieve VM power data
	 */
	private class MonitorTask extends TimerTask {
		@Override
		public void run() {
			retrievePowerData();
		}
	}

	/**
	 * start data collection on all servers, and then trigger the 'observers'
	 * when all the VM power data has been reported. 'observers' can be callback
	 * handlers, or data repositories which will be update with power data.
	 */
	private synchronized void retrievePowerData() {
		// Round state is reset each time; a list still being read by an observer is a separate
		// LinkedList, not this one.
		rawPowerData.clear();

		VmServer[] allServers = serverManager.getAllServers();
		// With no servers, no round is reported, so observers get nothing rather than an empty
		// list.
		if (allServers.length == 0) {
			return;
		}

		// One count per server; each server counts down once, either in its handler or in the
		// catch below.
		CountDownLatch latch = new CountDownLatch(allServers.length);
		for (VmServer server : allServers) {
			try {
				server.getConnector().getVmPower(
						new GetVmPowerCallback(new RawPowerDataHandler(server.getId(), rawPowerData, latch)));
			} catch (Exception e) {
				latch.countDown();
				Logger.error(e.getMessage());
			}
		}

		try {
			// Waits with no timeout, so a server that never calls back blocks this and all later
			// rounds.
			latch.await();

			// update observers
			LinkedList<VmPowerDataWithTime> powerData = new LinkedList<VmPowerDataWithTime>();

			Date now = new Date();
			// round time to current sampling interval
			long interval = samplingInterval * 1000;
			Date timestamp = new Date(((now.getTime() / interval) * interval));

			for (VmPowerData pd : rawPowerData) {
				powerData.add(new VmPowerDataWithTime(pd.hostid, pd.vmid, pd.power, timestamp));
			}
			for (IObserver ob : this.obList) {
				// Each observer runs on its own pool thread, so a slow observer does not delay the
				// timer.
				obs.submit(new ObserverTask(ob, powerData));
			}
		} catch (InterruptedException e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	public synchronized void addObserver(IObserver ob) {
		obList.add(ob);
	}

	@Override
	public synchronized int getSamplingInterval() {
		return samplingInterval;
	}

	@Override
	public synchronized void start() {
		// Starts at once, then repeats every interval; at fixed rate, late runs catch up.
		timer.scheduleAtFixedRate(new MonitorTask(), 0, this.samplingInterval * 1000);
	}

	@Override
	public synchronized void stop() {
		timer.cancel();
	}
}
