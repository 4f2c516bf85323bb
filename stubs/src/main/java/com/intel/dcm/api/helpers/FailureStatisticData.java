// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class FailureStatisticData {
	private double totalSampleCount;
	private double failureCount;

	public FailureStatisticData(double totalSampleCount, double failureCount) {
		this.totalSampleCount = totalSampleCount;
		this.failureCount = failureCount;
	}

	public double getTotalSampleCount() {
		return totalSampleCount;
	}

	public double getFailureCount() {
		return failureCount;
	}
}
