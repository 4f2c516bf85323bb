// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class GroupUtilizationEx {
	private int groupId;
	private String name;
	private String dc;
	private String room;
	private String row;
	private String fullPath;
	private Integer[] entityPath;
	private double spaceCapacity;
	private double spaceUsed;
	private double spaceAvailable;
	private double maxContinuousSpaceAvailable;
	private double spaceUtilization;
	private long powerCapacity;
	private long powerUsed;
	private long powerAvailable;
	private long maxPowerAvailable;
	private long deratedPowerAvailable;
	private double powerUtilization;
	private double maxPowerUtilization;
	private double deratedPowerUtilization;

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDc() {
		return dc;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getRow() {
		return row;
	}

	public void setRow(String row) {
		this.row = row;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public double getSpaceCapacity() {
		return spaceCapacity;
	}

	public void setSpaceCapacity(double spaceCapacity) {
		this.spaceCapacity = spaceCapacity;
	}

	public double getSpaceUsed() {
		return spaceUsed;
	}

	public void setSpaceUsed(double spaceUsed) {
		this.spaceUsed = spaceUsed;
	}

	public double getSpaceAvailable() {
		return spaceAvailable;
	}

	public void setSpaceAvailable(double spaceAvailable) {
		this.spaceAvailable = spaceAvailable;
	}

	public double getMaxContinuousSpaceAvailable() {
		return maxContinuousSpaceAvailable;
	}

	public void setMaxContinuousSpaceAvailable(double maxContinuousSpaceAvailable) {
		this.maxContinuousSpaceAvailable = maxContinuousSpaceAvailable;
	}

	public double getSpaceUtilization() {
		return spaceUtilization;
	}

	public void setSpaceUtilization(double spaceUtilization) {
		this.spaceUtilization = spaceUtilization;
	}

	public long getPowerCapacity() {
		return powerCapacity;
	}

	public void setPowerCapacity(long powerCapacity) {
		this.powerCapacity = powerCapacity;
	}

	public long getPowerUsed() {
		return powerUsed;
	}

	public void setPowerUsed(long powerUsed) {
		this.powerUsed = powerUsed;
	}

	public long getPowerAvailable() {
		return powerAvailable;
	}

	public void setPowerAvailable(long powerAvailable) {
		this.powerAvailable = powerAvailable;
	}

	public long getMaxPowerAvailable() {
		return maxPowerAvailable;
	}

	public void setMaxPowerAvailable(long maxPowerAvailable) {
		this.maxPowerAvailable = maxPowerAvailable;
	}

	public long getDeratedPowerAvailable() {
		return deratedPowerAvailable;
	}

	public void setDeratedPowerAvailable(long deratedPowerAvailable) {
		this.deratedPowerAvailable = deratedPowerAvailable;
	}

	public double getPowerUtilization() {
		return powerUtilization;
	}

	public void setPowerUtilization(double powerUtilization) {
		this.powerUtilization = powerUtilization;
	}

	public double getMaxPowerUtilization() {
		return maxPowerUtilization;
	}

	public void setMaxPowerUtilization(double maxPowerUtilization) {
		this.maxPowerUtilization = maxPowerUtilization;
	}

	public double getDeratedPowerUtilization() {
		return deratedPowerUtilization;
	}

	public void setDeratedPowerUtilization(double deratedPowerUtilization) {
		this.deratedPowerUtilization = deratedPowerUtilization;
	}
}
