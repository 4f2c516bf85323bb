/*
 * Immutable power reading; GetVmPowerCallback sets hostid to -1 and takes vmid and power from the
 * reply.
 */
package com.intel.dcm.vmpower.server.connector;

public class VmPowerData {

    public final int hostid;
    public final int vmid;
    public final int power;

    public VmPowerData(int hostid, int vmid, int power) {
        this.hostid = hostid;
        this.vmid = vmid;
        this.power = power;
    }
}
