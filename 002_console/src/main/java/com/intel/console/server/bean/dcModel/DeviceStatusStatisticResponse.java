/*
 * Holds device counts by status as plain int fields, each written and read on its own through its
 * setter and getter with no checks. Nothing ties total to the other counts, so whoever fills the
 * bean must compute each value itself; any count never set stays at zero.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DeviceStatusStatisticResponse extends BaseBean {

	private static final long serialVersionUID = -788981634296008492L;
	/**
	 * Not derived from the other fields; only setTotal sets it, so the category counts need not
	 * add up to it.
	 */
	private int total;
	/**
	 * Int fields default to zero, so a response built without calling a setter reports zero in
	 * that category.
	 */
	private int disconnected;
	private int notInHierarchy;
	private int notBeingMonitered;
	private int unhealthy;
	private int powerOff;
	private int unmanaged;
	private int noPowerCapability;
	private int noThermalCapability;
	private int noHealthCapability;
	
	public void setNotInHierarchy(int notInHierarchy) {
		this.notInHierarchy = notInHierarchy;
	}
	public int getNotInHierarchy() {
		return notInHierarchy;
	}
	public void setNotBeingMonitered(int notBeingMonitered) {
		this.notBeingMonitered = notBeingMonitered;
	}
	public int getNotBeingMonitered() {
		return notBeingMonitered;
	}
	public void setDisconnected(int disconnected) {
		this.disconnected = disconnected;
	}
	public int getDisconnected() {
		return disconnected;
	}
	/**
	 * Accepts any int, negative values included, since no range is checked here.
	 */
	public void setTotal(int total) {
		this.total = total;
	}
	public int getTotal() {
		return total;
	}
	
	public int getUnhealthy() {
		return unhealthy;
	}
	public void setUnhealthy(int unhealthy) {
		this.unhealthy = unhealthy;
	}
	public int getPowerOff() {
		return powerOff;
	}
	public void setPowerOff(int powerOff) {
		this.powerOff = powerOff;
	}
	public int getUnmanaged() {
		return unmanaged;
	}
	public void setUnmanaged(int unmanaged) {
		this.unmanaged = unmanaged;
	}
	public int getNoPowerCapability() {
		return noPowerCapability;
	}
	public void setNoPowerCapability(int noPowerCapability) {
		this.noPowerCapability = noPowerCapability;
	}
	public int getNoThermalCapability() {
		return noThermalCapability;
	}
	public void setNoThermalCapability(int noThermalCapability) {
		this.noThermalCapability = noThermalCapability;
	}
	public int getNoHealthCapability() {
		return noHealthCapability;
	}
	public void setNoHealthCapability(int noHealthCapability) {
		this.noHealthCapability = noHealthCapability;
	}
}
