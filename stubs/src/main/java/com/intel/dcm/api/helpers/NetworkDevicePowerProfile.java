// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class NetworkDevicePowerProfile {
	private int id;
	private String vendor;
	private String series;
	private String model;
	private int typicalPower;
	private String otherPowerInfo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getTypicalPower() {
		return typicalPower;
	}

	public void setTypicalPower(int typicalPower) {
		this.typicalPower = typicalPower;
	}

	public String getOtherPowerInfo() {
		return otherPowerInfo;
	}

	public void setOtherPowerInfo(String otherPowerInfo) {
		this.otherPowerInfo = otherPowerInfo;
	}
}
