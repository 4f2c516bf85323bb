// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.constants;

/** The server property that failures are counted by, as the console groups servers (EntityProperty). */
public enum FailureIndicatorBasedOn {
	DEVICE_MODEL, FIRMWARE_VERSION, BIRTHDAY
}
