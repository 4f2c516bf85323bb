// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryNetworkInformation {
	private InventoryInformationItemStatus networkInformationStatus;
	private InventoryNetworkNICInformation[] networkNICInformation;

	public InventoryNetworkInformation(InventoryInformationItemStatus networkInformationStatus, InventoryNetworkNICInformation[] networkNICInformation) {
		this.networkInformationStatus = networkInformationStatus;
		this.networkNICInformation = networkNICInformation;
	}

	public InventoryInformationItemStatus getNetworkInformationStatus() {
		return networkInformationStatus;
	}

	public InventoryNetworkNICInformation[] getNetworkNICInformation() {
		return networkNICInformation;
	}
}
