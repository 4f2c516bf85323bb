// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.ProvisionOption;

public class EntityProvisioningOption {
	private int entityId;
	private ProvisionOption option;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public void setOption(ProvisionOption option) {
		this.option = option;
	}
}
