// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.intf.plugin.helpers;

/** A device capability; its description is the text listed in the CAPABILITIES property. */
public enum NodeCapabilityType {
	POWER("Power monitoring"), INSTANT_POWER("Instant power monitoring"),
	POWER_ESTIMATION("Power estimation"), MONITORING_HEALTH_CAPABILITY("Health monitoring"),
	MONITORING_NODE_CPU_UTIL("CPU utilization monitoring"), SOFT_POWER_OFF("Soft power off"),
	HARD_POWER_OFF("Hard power off"), FIRMWARE_PROVISIONING("Firmware provisioning");

	private final String description;

	NodeCapabilityType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
