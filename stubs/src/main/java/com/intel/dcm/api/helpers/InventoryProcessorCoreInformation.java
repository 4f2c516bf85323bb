// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryProcessorCoreInformation {
	private InventoryInformationItemStatus processorCoreInformationStatus;
	private String processorName;
	private String processorManufacturer;
	private String processorModel;
	private String processorTotalCores;
	private String processorMaxFreq;
	private String processorInstructionSet;

	public InventoryProcessorCoreInformation(InventoryInformationItemStatus processorCoreInformationStatus, String processorName, String processorManufacturer, String processorModel, String processorTotalCores, String processorMaxFreq, String processorInstructionSet) {
		this.processorCoreInformationStatus = processorCoreInformationStatus;
		this.processorName = processorName;
		this.processorManufacturer = processorManufacturer;
		this.processorModel = processorModel;
		this.processorTotalCores = processorTotalCores;
		this.processorMaxFreq = processorMaxFreq;
		this.processorInstructionSet = processorInstructionSet;
	}

	public InventoryInformationItemStatus getProcessorCoreInformationStatus() {
		return processorCoreInformationStatus;
	}

	public String getProcessorName() {
		return processorName;
	}

	public String getProcessorManufacturer() {
		return processorManufacturer;
	}

	public String getProcessorModel() {
		return processorModel;
	}

	public String getProcessorTotalCores() {
		return processorTotalCores;
	}

	public String getProcessorMaxFreq() {
		return processorMaxFreq;
	}

	public String getProcessorInstructionSet() {
		return processorInstructionSet;
	}
}
