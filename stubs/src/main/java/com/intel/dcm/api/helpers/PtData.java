// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import java.util.Date;

public class PtData {
	private int entityId;
	private Date time;
	private long value64;

	public PtData() {
	}

	public PtData(int entityId, Date time, long value64) {
		this.entityId = entityId;
		this.time = time;
		this.value64 = value64;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public long getValue64() {
		return value64;
	}

	public void setValue64(long value64) {
		this.value64 = value64;
	}
}
