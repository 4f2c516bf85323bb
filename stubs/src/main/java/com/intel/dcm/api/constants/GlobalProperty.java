// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.constants;

public enum GlobalProperty {
	ENABLE_SENSOR_MONITORING, NODE_THERMAL_MEASUREMENT_GRANULARITY
}
