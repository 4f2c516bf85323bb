// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.constants;

public enum PredefinedEventType {
	DEVICE_COMPONENT_FAULT, EVENT_EVALUATION_FAILURE, COOLING_ANOMALY, SNMP_EVENT
}
