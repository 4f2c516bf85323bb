// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class RealTimeSmartData {
	private String serialNumber;
	private SmartAttribute[] attributes;

	public RealTimeSmartData(String serialNumber, SmartAttribute[] attributes) {
		this.serialNumber = serialNumber;
		this.attributes = attributes;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public SmartAttribute[] getAttributes() {
		return attributes;
	}
}
