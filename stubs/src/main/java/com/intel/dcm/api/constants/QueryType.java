// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.constants;

public enum QueryType {
	INS_PWR, AVG_PWR, MAX_PWR, MIN_PWR, PDU_PWR, AVG_INLET_TEMP, MAX_INLET_TEMP, AVG_OUTLET_TEMP, AIRFLOW, HUMIDITY, CPU_UTIL
}
