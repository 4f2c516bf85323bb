// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class TemperatureHealthSensorData {
	private String sensorName;
	private int reading;
	private String status;

	public TemperatureHealthSensorData(String sensorName, int reading, String status) {
		this.sensorName = sensorName;
		this.reading = reading;
		this.status = status;
	}

	public String getSensorName() {
		return sensorName;
	}

	public int getReading() {
		return reading;
	}

	public String getStatus() {
		return status;
	}
}
