// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.intf.plugin.helpers;

public enum SeverityLevel {
	CRITICAL, ERROR, WARNING, CUSTOM
}
