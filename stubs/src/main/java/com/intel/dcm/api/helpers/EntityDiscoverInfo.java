// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class EntityDiscoverInfo {
	private String address;
	private String connectorName;
	private String deviceType;
	private String model;
	private String nodeCaps;
	private String platformId;
	private String assetTag;

	public EntityDiscoverInfo(String address, String connectorName, String deviceType, String model, String nodeCaps, String platformId, String assetTag) {
		this.address = address;
		this.connectorName = connectorName;
		this.deviceType = deviceType;
		this.model = model;
		this.nodeCaps = nodeCaps;
		this.platformId = platformId;
		this.assetTag = assetTag;
	}

	public String getAddress() {
		return address;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getModel() {
		return model;
	}

	public String getNodeCaps() {
		return nodeCaps;
	}

	public String getPlatformId() {
		return platformId;
	}

	public String getAssetTag() {
		return assetTag;
	}
}
