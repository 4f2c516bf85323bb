// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.constants;

public enum ProtocolType {
	IPMI, SNMPv1v2c, SNMPv3, SSH, HTTPS, WS_MAN, INBAND_PROTOCOL
}
