/*
 * Runs the VM power monitoring service as an RMI object that ties a data store, a server manager
 * and a sampling monitor together. The constructor reads the sampling interval from Configuration,
 * builds DataLogic, hands it to ServerMgmt so stored hosts are reconnected, then starts a Monitor
 * that reports to DataLogic as an observer. Remote calls delegate to the server manager or to
 * DataLogic, wrapping connection failures in VmPowerException. main sets the connector port, binds
 * the object under RMI_NAME, registers a shutdown hook that unbinds it, and then parks the main
 * thread in start() until close() wakes it.
 */
package com.intel.dcm.vmpower.server.service;

import com.intel.dcm.vmpower.common.exception.VmPowerException;
import com.intel.dcm.vmpower.server.config.Configuration;
import com.intel.dcm.vmpower.server.db.DataLogic;
import com.intel.dcm.vmpower.server.db.IDataLogic;
import com.intel.dcm.vmpower.server.logger.Logger;
import com.intel.dcm.vmpower.server.network.UDPConnException;
import com.intel.dcm.vmpower.server.rmi.VmPowerRmiInterface;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;
import com.intel.dcm.vmpower.server.rmi.helper.VmServerData;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;

public class Core extends UnicastRemoteObject implements VmPowerRmiInterface {
	private static final long serialVersionUID = 3567175644772793431L;

	private IDataLogic dataLogic;

	private IServerMgmt serverManager;

	private IMonitor monitor;
	private Object coreLock = new Object();

	public static final String RMI_NAME = "//127.0.0.1:1099/VmPowerMonitor";
	private static final int DEFAULT_PORT = 1166;
    
	protected Core() throws RemoteException {
		// This value of 60 is kept only when Configuration.getInstance() returns null.
		int samplingInterval = 60;
		
		Configuration conf = Configuration.getInstance();
		if (conf != null) {
			samplingInterval = conf.getSamplingInterval();
		}
		
		this.dataLogic = new DataLogic();
		this.serverManager = new ServerMgmt(this.dataLogic, samplingInterval);
		
		this.monitor = new Monitor(this.serverManager, samplingInterval);
		// DataLogic is registered as an observer before the monitor starts, so it can receive the
		// monitor's first notification.
		this.monitor.addObserver(this.dataLogic);
		this.monitor.start();
	}

	@Override
	public void setServer(int hostid, String ip) throws RemoteException, VmPowerException {
		// The monitor holds the interval it was built with, so new hosts are polled at the same
		// rate as hosts restored at startup.
		int samplingInterval = monitor.getSamplingInterval();
		
		try {
			serverManager.setServer(hostid, ip, samplingInterval);
		} catch (Exception e) {
			// Wrapping keeps the original exception as the cause while giving the RMI caller the
			// declared VmPowerException.
			throw new VmPowerException(e.getMessage(), e);
		}
		return;
	}

	@Override
	public VmServerData getServer(int hostid) throws RemoteException, VmPowerException {
		VmServer server = serverManager.getServer(hostid);
		// An unknown hostid yields null; a known one returns a new object carrying only the id and
		// IP.
		VmServerData serverData = null;
		if (server != null) {
			serverData = new VmServerData();
			serverData.setId(hostid);
			serverData.setIp(server.getIp());
		}
		return serverData;
	}

	@Override
	public VmInfo[] getVmInfo(int hostid) throws RemoteException, VmPowerException {
		VmInfo[] info = (VmInfo[]) null;
		try {
			info = serverManager.getVmInfo(hostid);
		} catch (UDPConnException e) {
			throw new VmPowerException(e.getMessage(), e);
		}
		return info;
	}

	@Override
	public VmPowerDataWithTime[] getPowerData(int hostid, Date start, Date end) throws RemoteException,
			VmPowerException {
		return dataLogic.getPowerData(hostid, start, end);
	}

	public void initRmi() throws RemoteException, MalformedURLException {
		// rebind replaces any object already bound under this name instead of failing.
		Naming.rebind(RMI_NAME, this);
	}

	public void start() {
		synchronized (coreLock) {
			try {
				// Blocks the calling thread until close() notifies the same lock; an interrupt is
				// logged and the method returns.
				coreLock.wait();
			} catch (InterruptedException e) {
				Logger.error("core was interrupted", e);
			}
		}
	}

	public void close() {
		// The monitor is stopped first, then the thread waiting in start() is released.
		monitor.stop();
		synchronized (coreLock) {
			coreLock.notify();
		}
	}

	public static void main(String[] args) {
		try {
			int port = DEFAULT_PORT;
			if (args.length == 1) {
				try {
					// NumberFormatException extends IllegalArgumentException, so an argument such
					// as "abc" falls back to 1166; with zero or several arguments the default is
					// used as well.
					port = Integer.parseInt(args[0]);
				} catch (IllegalArgumentException e) {
					port = DEFAULT_PORT;
				}
			}

			final Core core = new Core();
			// The constructor has already reconnected stored hosts, so those connections used the
			// port ServerMgmt held before this call; only later connects use this value.
			core.serverManager.setPort(port);
			core.initRmi();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						// On JVM shutdown the binding is removed; any failure here is ignored.
						Naming.unbind(RMI_NAME);
						System.out.println("VM Power monitor server was closed!");
					} catch (Exception e) {
					}
				}
			});

			System.out.println("VM Power monitor server is listening!");

			// Blocks here until close() is called or the thread is interrupted.
			core.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
