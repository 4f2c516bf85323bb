// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.constants;

/** The server components whose failures are counted, as the console names them (ServerComponentFaults.Component). */
public enum FailureType {
	SYSTEM, FAN, POWER_SUPPLY, MEMORY, STORAGE, PROCESSOR, BATTERY, VOLTAGE, TEMPERATURE, FPGA, RAID, OPTANE_DIMM
}
