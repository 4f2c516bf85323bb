// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryStorageInformation {
	private InventoryStorageDiskInformation[] diskInformation;
	private int diskCount;
	private String controllerName;
	private int controllerCount;
	private InventoryInformationItemStatus storageInformationStatus;

	public InventoryStorageInformation(InventoryStorageDiskInformation[] diskInformation, int diskCount, String controllerName, int controllerCount, InventoryInformationItemStatus storageInformationStatus) {
		this.diskInformation = diskInformation;
		this.diskCount = diskCount;
		this.controllerName = controllerName;
		this.controllerCount = controllerCount;
		this.storageInformationStatus = storageInformationStatus;
	}

	public InventoryStorageDiskInformation[] getDiskInformation() {
		return diskInformation;
	}

	public int getDiskCount() {
		return diskCount;
	}

	public String getControllerName() {
		return controllerName;
	}

	public int getControllerCount() {
		return controllerCount;
	}

	public InventoryInformationItemStatus getStorageInformationStatus() {
		return storageInformationStatus;
	}
}
