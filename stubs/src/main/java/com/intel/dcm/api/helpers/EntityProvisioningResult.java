// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.ProvisionResultCode;

public class EntityProvisioningResult {
	private int entityId;
	private boolean result;
	private ProvisionResultCode resultCode;
	private String resultMsg;

	public EntityProvisioningResult(int entityId, boolean result, ProvisionResultCode resultCode) {
		this(entityId, result, resultCode, null);
	}

	public EntityProvisioningResult(int entityId, boolean result, ProvisionResultCode resultCode, String resultMsg) {
		this.entityId = entityId;
		this.result = result;
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}

	public int getEntityId() {
		return entityId;
	}

	public boolean isResult() {
		return result;
	}

	public ProvisionResultCode getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}
}
