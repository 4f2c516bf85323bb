// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

import java.util.Date;

public class FanFailureModelStatus {
	private FanFailureModelState state;
	private Date builtTime;

	public FanFailureModelStatus(FanFailureModelState state, Date builtTime) {
		this.state = state;
		this.builtTime = builtTime;
	}

	public FanFailureModelState getState() {
		return state;
	}

	public Date getBuiltTime() {
		return builtTime;
	}
}
