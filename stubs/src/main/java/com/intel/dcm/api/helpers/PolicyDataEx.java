// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class PolicyDataEx {
	private int entityId;
	private String policyDescription;

	public PolicyDataEx(int entityId, String policyDescription) {
		this.entityId = entityId;
		this.policyDescription = policyDescription;
	}

	public int getEntityId() {
		return entityId;
	}

	public String getPolicyDescription() {
		return policyDescription;
	}
}
