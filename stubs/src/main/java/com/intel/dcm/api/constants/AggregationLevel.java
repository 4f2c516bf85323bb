// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.constants;

public enum AggregationLevel {
	SELF, NODE, ENCLOSURE, DATACENTER
}
