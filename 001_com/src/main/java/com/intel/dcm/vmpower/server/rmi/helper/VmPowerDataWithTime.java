/*
 * Serializable record of one VM's power reading on one host with its sample time, so it can cross
 * RMI and be handed to observers.
 */
package com.intel.dcm.vmpower.server.rmi.helper;

import java.io.Serializable;
import java.util.Date;

public class VmPowerDataWithTime implements Serializable {
	private static final long serialVersionUID = 6080700934192770708L;
	
	private int hostid;
	private int vmid;
	private int power;
	private Date time;

	public int getHostid() {
		return hostid;
	}

	public void setHostid(int hostid) {
		this.hostid = hostid;
	}

	public int getVmid() {
		return vmid;
	}

	public void setVmid(int vmid) {
		this.vmid = vmid;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * Monitor builds these with the time rounded down to the sampling interval, so every sample
	 * from one round shares one timestamp.
	 */
	public VmPowerDataWithTime(int hostid, int vmid, int power, Date time) {
		super();
		this.hostid = hostid;
		this.vmid = vmid;
		this.power = power;
		this.time = time;
	}
}
