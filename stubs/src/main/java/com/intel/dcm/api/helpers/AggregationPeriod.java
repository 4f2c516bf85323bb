// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import java.util.Date;

public class AggregationPeriod {
	private int value;
	private Date end;

	public AggregationPeriod(int value, Date end) {
		this.value = value;
		this.end = end;
	}

	public int getValue() {
		return value;
	}

	public Date getEnd() {
		return end;
	}
}
