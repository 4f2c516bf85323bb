// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class EntityExportIniResult {
	private boolean result;
	private String resultMsg;

	public EntityExportIniResult(boolean result, String resultMsg) {
		this.result = result;
		this.resultMsg = resultMsg;
	}

	public boolean isResult() {
		return result;
	}

	public String getResultMsg() {
		return resultMsg;
	}
}
