// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class PolicyDataEx {
	private int entityId;
	private String policyDescription;
	private int powerLimit;
	private boolean enabled;

	public PolicyDataEx(int entityId, String policyDescription, int powerLimit, boolean enabled) {
		this.entityId = entityId;
		this.policyDescription = policyDescription;
		this.powerLimit = powerLimit;
		this.enabled = enabled;
	}

	public int getEntityId() {
		return entityId;
	}

	public String getPolicyDescription() {
		return policyDescription;
	}

	/** the power cap in watts */
	public int getPowerLimit() {
		return powerLimit;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
