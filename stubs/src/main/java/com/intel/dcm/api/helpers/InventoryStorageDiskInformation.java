// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryStorageDiskInformation {
	private InventoryInformationItemStatus diskInformationStatus;
	private double capacityGB;
	private String deviceName;
	private String model;
	private String serialNumber;
	private String location;
	private String interfaceType;
	private String mediaType;

	public InventoryStorageDiskInformation(InventoryInformationItemStatus diskInformationStatus, double capacityGB, String deviceName, String model, String serialNumber, String location, String interfaceType, String mediaType) {
		this.diskInformationStatus = diskInformationStatus;
		this.capacityGB = capacityGB;
		this.deviceName = deviceName;
		this.model = model;
		this.serialNumber = serialNumber;
		this.location = location;
		this.interfaceType = interfaceType;
		this.mediaType = mediaType;
	}

	public InventoryInformationItemStatus getDiskInformationStatus() {
		return diskInformationStatus;
	}

	public double getCapacityGB() {
		return capacityGB;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getLocation() {
		return location;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public String getMediaType() {
		return mediaType;
	}
}
