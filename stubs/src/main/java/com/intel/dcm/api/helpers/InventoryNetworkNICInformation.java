// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryNetworkNICInformation {
	private InventoryInformationItemStatus networkNICInformationStatus;
	private String macAddress;

	public InventoryNetworkNICInformation(InventoryInformationItemStatus networkNICInformationStatus, String macAddress) {
		this.networkNICInformationStatus = networkNICInformationStatus;
		this.macAddress = macAddress;
	}

	public InventoryInformationItemStatus getNetworkNICInformationStatus() {
		return networkNICInformationStatus;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
