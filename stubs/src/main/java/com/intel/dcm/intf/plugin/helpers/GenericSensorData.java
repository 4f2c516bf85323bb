// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.intf.plugin.helpers;

public class GenericSensorData {
	private String sensorName;
	private boolean analog;
	private boolean stateUnavailable;
	private double sensorReading;
	private String unit;

	public String getSensorName() {
		return sensorName;
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	public boolean isAnalog() {
		return analog;
	}

	public void setAnalog(boolean analog) {
		this.analog = analog;
	}

	public boolean isStateUnavailable() {
		return stateUnavailable;
	}

	public void setStateUnavailable(boolean stateUnavailable) {
		this.stateUnavailable = stateUnavailable;
	}

	public double getSensorReading() {
		return sensorReading;
	}

	public void setSensorReading(double sensorReading) {
		this.sensorReading = sensorReading;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
