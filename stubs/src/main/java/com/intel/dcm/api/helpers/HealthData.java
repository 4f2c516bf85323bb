// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import java.util.Date;

public class HealthData {
	private int entityId;
	private Date timeStamp;
	private HealthRawData[] healthRawData;

	public HealthData(int entityId, Date timeStamp, HealthRawData[] healthRawData) {
		this.entityId = entityId;
		this.timeStamp = timeStamp;
		this.healthRawData = healthRawData;
	}

	public int getEntityId() {
		return entityId;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public HealthRawData[] getHealthRawData() {
		return healthRawData;
	}
}
