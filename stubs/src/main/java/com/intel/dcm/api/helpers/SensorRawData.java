// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class SensorRawData {
	private int value;

	public SensorRawData(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
