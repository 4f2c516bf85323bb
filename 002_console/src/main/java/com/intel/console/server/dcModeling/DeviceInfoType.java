package com.intel.console.server.dcModeling;

/**
 * The kinds of device information an add or edit form shows; value is the kind's text in
 * AddEditDeviceInfo.infoTypeString.
 */
public enum DeviceInfoType {
    IPMI("IPMI"),
    SNMPv1v2c("SNMPv1v2c"),
    SNMPv3("SNMPv3"),
    SNMPv1v2c_CHASSIS("SNMPv1v2c_CHASSIS"),
    SNMPv3_CHASSIS("SNMPv3_CHASSIS"),
    WS_MAN("WS_MAN"),
    SSH("SSH"),
    SSH_ON_LINUX("SSH_ON_LINUX"),
    GENERIC_SSH_NETWORK_DEVICE("GENERIC_SSH_NETWORK_DEVICE"),
    WMI("WMI"),
    HTTPS("HTTPS"),
    SERVER("SERVER"),
    NORMAL_OPT("NORMAL_OPT"),
    REDUCED_OPT("REDUCED_OPT"),
    Unsupported("Unsupported");

    public String value;

    DeviceInfoType(String v) {
        value = v;
    }
}
