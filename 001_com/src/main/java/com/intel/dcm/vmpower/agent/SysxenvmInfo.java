/*
 * Runs xm list once and builds the VM table from every line after the first, growing the array by
 * one per line. On any exception it prints the message and returns the entries read so far, with
 * vms left null if none were read.
 */
package com.intel.dcm.vmpower.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SysxenvmInfo {
	public static String vmInfoCmd = "xm list";
	
	public static VmInfos getVmInfo(){
		String xmInfo="";
		InputStreamReader input = null;
		BufferedReader reader = null;
		VmInfos vmInfos = new VmInfos();
		vmInfos.vmCount = 0;
		
		try {
			Process proc = Runtime.getRuntime().exec(vmInfoCmd);
			input = new InputStreamReader(proc.getInputStream());
			reader = new BufferedReader(input);
			xmInfo = reader.readLine();
			
			while(true){
				xmInfo = reader.readLine();
				if(xmInfo == null){
					break;
				}
				VmInfo vmInfo = new VmInfo();
				String[] vmds = xmInfo.split(" +");
				// The fifth token from the end is the id; all earlier tokens are joined without
				// spaces as the name, so "my vm 7 p q r s" gives id 7 and name "myvm".
				vmInfo.Id = Integer.parseInt(vmds[vmds.length-5]);
				vmInfo.Name = "";
				int i;
				for(i = 0; i < vmds.length-5; i++){
					vmInfo.Name += vmds[i];
				}
				VmInfo[] vms = new VmInfo[vmInfos.vmCount + 1];
				for(i = 0; i < vmInfos.vmCount; i++){
					vms[i] = vmInfos.vms[i];
				}
				vms[i] = vmInfo;
				vmInfos.vms = vms;
				vmInfos.vmCount++;
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		return vmInfos;
	}
}
