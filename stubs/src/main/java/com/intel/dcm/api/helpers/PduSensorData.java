// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class PduSensorData {
	private String name;
	private double value;
	private double valueUnitDivisor;

	public PduSensorData(String name, double value, double valueUnitDivisor) {
		this.name = name;
		this.value = value;
		this.valueUnitDivisor = valueUnitDivisor;
	}

	public String getName() {
		return name;
	}

	public double getValue() {
		return value;
	}

	public double getValueUnitDivisor() {
		return valueUnitDivisor;
	}
}
