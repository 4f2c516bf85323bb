// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.intf.plugin.helpers;

public class ComponentFaultHelper {
	/** Component health states as HealthRawData.getStatus() reports them. */
	public enum HEALTHSTATUS {
		ERROR
	}
}
