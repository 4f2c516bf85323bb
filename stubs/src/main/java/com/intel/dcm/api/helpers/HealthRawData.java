// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class HealthRawData {
	private String componentname;
	private String status;
	private String desc;

	public HealthRawData(String componentname, String status, String desc) {
		this.componentname = componentname;
		this.status = status;
		this.desc = desc;
	}

	public String getComponentname() {
		return componentname;
	}

	public String getStatus() {
		return status;
	}

	public String getDesc() {
		return desc;
	}
}
