// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import java.util.Date;

public class RawPtData {
	private Date time;
	private int value;
	private int period;

	public RawPtData(Date time, int value, int period) {
		this.time = time;
		this.value = value;
		this.period = period;
	}

	public Date getTime() {
		return time;
	}

	public int getValue() {
		return value;
	}

	public int getPeriod() {
		return period;
	}
}
