package com.intel.console.server.event;

/**
 * The node sensors whose presence NodeSensorTypeConfiguration records per connector and model.
 */
public enum NodeSensorType {
    cpuTemp, memTemp, iohTemp, pchTemp, outletTemp, cpuThermalMargin, memThermalMargin
}
