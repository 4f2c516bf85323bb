// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class GroupUtilization {
	private double spaceCapacity;
	private double spaceUsed;
	private long powerCapacity;
	private long powerUsed;

	public GroupUtilization(double spaceCapacity, double spaceUsed, long powerCapacity, long powerUsed) {
		this.spaceCapacity = spaceCapacity;
		this.spaceUsed = spaceUsed;
		this.powerCapacity = powerCapacity;
		this.powerUsed = powerUsed;
	}

	public double getSpaceCapacity() {
		return spaceCapacity;
	}

	public double getSpaceUsed() {
		return spaceUsed;
	}

	public long getPowerCapacity() {
		return powerCapacity;
	}

	public long getPowerUsed() {
		return powerUsed;
	}
}
