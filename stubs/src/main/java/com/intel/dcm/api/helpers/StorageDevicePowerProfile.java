// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

/** The same fields as a network device's power profile. */
public class StorageDevicePowerProfile extends NetworkDevicePowerProfile {
}
