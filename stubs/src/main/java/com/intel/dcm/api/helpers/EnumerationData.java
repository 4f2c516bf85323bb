// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class EnumerationData {
	private int enumerationHandle;
	private PtData[] queryData;

	public EnumerationData(int enumerationHandle, PtData[] queryData) {
		this.enumerationHandle = enumerationHandle;
		this.queryData = queryData;
	}

	public int getEnumerationHandle() {
		return enumerationHandle;
	}

	public PtData[] getQueryData() {
		return queryData;
	}
}
