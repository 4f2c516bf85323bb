// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.intf.plugin.helpers;

public class EnclosureBladeInfo {
	public int slotNumberinChassis;
	public BladeInfo[] blades;
}
