// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class PredictiveFanFailureSensorData {
	private String sensorName;
	private int value;

	public PredictiveFanFailureSensorData(String sensorName, int value) {
		this.sensorName = sensorName;
		this.value = value;
	}

	public String getSensorName() {
		return sensorName;
	}

	public int getValue() {
		return value;
	}
}
