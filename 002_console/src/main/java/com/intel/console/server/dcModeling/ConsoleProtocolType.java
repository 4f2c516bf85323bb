package com.intel.console.server.dcModeling;

/**
 * The protocols the console offers for reaching a device; requests name them by constant name.
 */
public enum ConsoleProtocolType {
    IPMI, SNMPv1v2c, SNMPv3, WS_MAN, SSH, SSH_ON_LINUX, WMI, HTTPS
}
