// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.constants;

public enum CustomEventType {
	IT_EQPMNT_PWR, AVG_INLET_TEMP, MAX_INLET_TEMP, MIN_INLET_TEMP, OUTLET_TEMP, CPU_TEMP, CPU_TEMP_MARGIN, MEM_TEMP, MEM_TEMP_MARGIN, IOH_TEMP, PCH_TEMP
}
