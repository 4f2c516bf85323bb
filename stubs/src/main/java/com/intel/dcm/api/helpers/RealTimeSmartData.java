// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

/** One disk of a server: its identity, as the disk reports it, and its SMART attributes. */
public class RealTimeSmartData {
	private String serialNumber;
	private SmartAttribute[] attributes;
	private String deviceModel;
	private String firmwareVersion;
	private String userCapacity;
	private String rotationRate;
	private long capacityByte;
	private String sectorSize;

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

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getUserCapacity() {
		return userCapacity;
	}

	public void setUserCapacity(String userCapacity) {
		this.userCapacity = userCapacity;
	}

	public String getRotationRate() {
		return rotationRate;
	}

	public void setRotationRate(String rotationRate) {
		this.rotationRate = rotationRate;
	}

	public long getCapacityByte() {
		return capacityByte;
	}

	public void setCapacityByte(long capacityByte) {
		this.capacityByte = capacityByte;
	}

	public String getSectorSize() {
		return sectorSize;
	}

	public void setSectorSize(String sectorSize) {
		this.sectorSize = sectorSize;
	}
}
