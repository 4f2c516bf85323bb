/*
 * SysxentopInfo runs xentop with the agent's period as its delay and parses each refresh into
 * per-VM utilization, stored in the agent's shared VmInfos. Each block is read as a line whose
 * first token ends in the VM count, then a line giving the CPU count, a skipped line, and one line
 * per VM. The loop ends when the agent's run() turns false. proc is exposed so the agent can
 * destroy the process and end the reads.
 */
package com.intel.dcm.vmpower.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysxentopInfo extends Thread {
	public static String topInfoCmd = "xentop";
	private Agent agent;
	private int vmCount;
    private int cpuCount;
    Process proc;
    
    public SysxentopInfo(Agent agent){
    	this.agent = agent;
    }
    
	public void run(){
        String tempInfo="";
        InputStreamReader input = null;
        BufferedReader reader = null;
        String[] vms;
        int i,j,n;
        double util;
        
        String pat = "[^0-9a-zA-Z`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~.@#.%-_]";
        Pattern p = Pattern.compile(pat);
 
        // The period is read only once, here, so a new period needs a new thread.
        String command = topInfoCmd + " -d " + agent.getPeriod();
 
        try{
            proc = Runtime.getRuntime().exec(command);
            input = new InputStreamReader(proc.getInputStream());
            reader = new BufferedReader(input);
            
            tempInfo = reader.readLine();
            while (agent.run()) {
            	tempInfo = reader.readLine();
            	if(tempInfo == null){
            		// A null read means no line is available; the loop sleeps and retries until
            		// run() is false.
            		Thread.sleep(1000);
            		continue;
            	}
            	
            	vms = tempInfo.split(" +");
            	vmCount = getVmCounts(vms[0]);
            	 
                tempInfo = reader.readLine();
                cpuCount = getCpuCounts(tempInfo);
                
                tempInfo = reader.readLine();
                 
                for(i=0; i < vmCount; i++){
                	tempInfo = reader.readLine();
                	// Characters outside the pattern's class become spaces before the line is
                	// split.
                	Matcher   m   =   p.matcher(tempInfo); 
					String  topInfo = m.replaceAll(" ");
                	vms = topInfo.split(" +");
                     
                    boolean found = false;
                    // Finds the first token equal to a known VM name, leaving j at that VM's index
                    // and n at the token.
                    for(j=0, n=0; n < vms.length; n++){
                    	for(j=0; j<agent.getVmInfos().vmCount; j++){
                    		if(vms[n].equals(agent.getVmInfos().vms[j].Name)){
                    			found = true;
                    			break;
                    		}
                    	}
                    	if(found)	break;
                    }
                    if(found){
                    	// The token five places after the name is taken as utilization and divided
                    	// by the CPU count; 150 over 4 CPUs stores 37.5.
                    	util = Double.parseDouble(vms[n+5]);
		                agent.getVmInfos().vms[j].util = util / cpuCount;
                    }
                }
             }     
        }catch(Exception e){
             System.out.println(e.getMessage());
        }
    }
 
	private int getCpuCounts(String info) {
        String CPUs = "CPUs:";
		int index = info.indexOf(CPUs);
		// Returns -1 when the label is absent or starts the line; otherwise it parses the digits
		// that follow, so "CPUs: 4 @" gives 4.
		if(index <= 0)	return -1;
		
		String temp = info.substring(index+CPUs.length()).trim();
		for(index = 0; temp.charAt(index) >= '0' && temp.charAt(index) <= '9'; index++);
		CPUs = temp.substring(0, index);
		return Integer.parseInt(CPUs);
	}
 
	private int getVmCounts(String info){
		 int index;
		 // Scans back over trailing digits: "abc12" stops at 'c' and returns 12, and a string with
		 // no trailing digit gives -1.
		 for(index=info.length()-1; index>=0; index--){
			 if(info.charAt(index) >= '0' && info.charAt(index) <= '9')	continue;
			 else	break;
		 }
		 if(index < info.length()-1){
			 return  Integer.parseInt(info.substring(index+1));
		 }
		 return -1;
	}
}
