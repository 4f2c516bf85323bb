// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.intf.plugin.helpers;

public class BladeInfo {
	public String serviceTag;
	public String MACAddress;
}
