// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryMemoryInformation {
	private double totalMemoryGB;
	private InventoryInformationItemStatus memoryInformationStatus;
	private InventoryMemoryDimmInformation[] memoryDimm;

	public InventoryMemoryInformation(double totalMemoryGB, InventoryInformationItemStatus memoryInformationStatus, InventoryMemoryDimmInformation[] memoryDimm) {
		this.totalMemoryGB = totalMemoryGB;
		this.memoryInformationStatus = memoryInformationStatus;
		this.memoryDimm = memoryDimm;
	}

	public double getTotalMemoryGB() {
		return totalMemoryGB;
	}

	public InventoryInformationItemStatus getMemoryInformationStatus() {
		return memoryInformationStatus;
	}

	public InventoryMemoryDimmInformation[] getMemoryDimm() {
		return memoryDimm;
	}
}
