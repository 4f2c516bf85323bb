// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import java.util.Date;

public class PredictiveFanFailureInfo {
	private int entityId;
	private Date time;
	private PredictiveFanFailureSensorData[] data;

	public PredictiveFanFailureInfo(int entityId, Date time, PredictiveFanFailureSensorData[] data) {
		this.entityId = entityId;
		this.time = time;
		this.data = data;
	}

	public int getEntityId() {
		return entityId;
	}

	public Date getTime() {
		return time;
	}

	public PredictiveFanFailureSensorData[] getData() {
		return data;
	}
}
