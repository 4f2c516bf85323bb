// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryMemoryDimmInformation {
	private InventoryInformationItemStatus memoryDimmInformationStatus;
	private String manufacturer;
	private String partNumber;
	private String dimmType;
	private String socketLocator;
	private int dimmSizeMB;
	private int freqMHz;

	public InventoryMemoryDimmInformation(InventoryInformationItemStatus memoryDimmInformationStatus, String manufacturer, String partNumber, String dimmType, String socketLocator, int dimmSizeMB, int freqMHz) {
		this.memoryDimmInformationStatus = memoryDimmInformationStatus;
		this.manufacturer = manufacturer;
		this.partNumber = partNumber;
		this.dimmType = dimmType;
		this.socketLocator = socketLocator;
		this.dimmSizeMB = dimmSizeMB;
		this.freqMHz = freqMHz;
	}

	public InventoryInformationItemStatus getMemoryDimmInformationStatus() {
		return memoryDimmInformationStatus;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public String getDimmType() {
		return dimmType;
	}

	public String getSocketLocator() {
		return socketLocator;
	}

	public int getDimmSizeMB() {
		return dimmSizeMB;
	}

	public int getFreqMHz() {
		return freqMHz;
	}
}
