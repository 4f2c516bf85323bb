/*
 * One VM's numeric id, name and latest utilisation, shared across threads.
 */
package com.intel.dcm.vmpower.agent;

public class VmInfo {
	public int Id;
	public String Name;
	public double util;
}
