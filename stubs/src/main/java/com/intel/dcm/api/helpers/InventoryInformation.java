// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class InventoryInformation {
	private int entityId;
	private InventoryInformationItemStatus nodeInformationStatus;
	private InventoryProcessorInformation processorInformation;
	private InventoryMemoryInformation memoryInformation;
	private InventoryStorageInformation storageInformation;
	private InventoryNetworkInformation networkInformation;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public InventoryInformationItemStatus getNodeInformationStatus() {
		return nodeInformationStatus;
	}

	public void setNodeInformationStatus(InventoryInformationItemStatus nodeInformationStatus) {
		this.nodeInformationStatus = nodeInformationStatus;
	}

	public InventoryProcessorInformation getProcessorInformation() {
		return processorInformation;
	}

	public void setProcessorInformation(InventoryProcessorInformation processorInformation) {
		this.processorInformation = processorInformation;
	}

	public InventoryMemoryInformation getMemoryInformation() {
		return memoryInformation;
	}

	public void setMemoryInformation(InventoryMemoryInformation memoryInformation) {
		this.memoryInformation = memoryInformation;
	}

	public InventoryStorageInformation getStorageInformation() {
		return storageInformation;
	}

	public void setStorageInformation(InventoryStorageInformation storageInformation) {
		this.storageInformation = storageInformation;
	}

	public InventoryNetworkInformation getNetworkInformation() {
		return networkInformation;
	}

	public void setNetworkInformation(InventoryNetworkInformation networkInformation) {
		this.networkInformation = networkInformation;
	}
}
