// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryProcessorInformation {
	private InventoryInformationItemStatus processorInformationStatus;
	private InventoryProcessorCoreInformation[] processorCoreInformation;
	private int processorCount;

	public InventoryProcessorInformation(InventoryInformationItemStatus processorInformationStatus, InventoryProcessorCoreInformation[] processorCoreInformation, int processorCount) {
		this.processorInformationStatus = processorInformationStatus;
		this.processorCoreInformation = processorCoreInformation;
		this.processorCount = processorCount;
	}

	public InventoryInformationItemStatus getProcessorInformationStatus() {
		return processorInformationStatus;
	}

	public InventoryProcessorCoreInformation[] getProcessorCoreInformation() {
		return processorCoreInformation;
	}

	public int getProcessorCount() {
		return processorCount;
	}
}
