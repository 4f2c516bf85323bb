/*
 * The VM table: vmCount entries in vms, plus the latest averaged power.
 */
package com.intel.dcm.vmpower.agent;

public class VmInfos {
	public int vmCount;
	public double power;
	public VmInfo[] vms;
}
