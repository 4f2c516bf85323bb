package com.intel.console.server.dataAccess;

/**
 * The kinds of raw samples a CSV export row holds.
 */
public enum RawDataType {
    IT_EQPMNT_PWR, MAX_PWR, MIN_PWR, CPU_USED, MEMORY_USED, IO_USED, MAX_INLET_TEMP, AVG_INLET_TEMP,
    MIN_INLET_TEMP, AVG_OUTLET_TEMP, AIRFLOW, CPU_UTIL, PDU_PWR, HUMIDITY
}
