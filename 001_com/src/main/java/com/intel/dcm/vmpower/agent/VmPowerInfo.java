/*
 * Worker thread that waits 3 seconds, then runs a shell script and reads comma-separated lines,
 * taking the second field as a power sample. Every Round samples, it stores their mean in the
 * shared VmInfos.power. When each VM has a positive util, it passes the total utilisation and that
 * power to the tracker and keeps the result in prdpower for Agent's command 2.
 */
package com.intel.dcm.vmpower.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import renraVex.AccurateTracker;

public class VmPowerInfo extends Thread {
	public double[] prdpower;
	private Agent agent;
	private AccurateTracker tracker;
	Process proc;
	
	public VmPowerInfo(Agent agent, AccurateTracker tracker){
		this.agent = agent;
		this.tracker = tracker;
	}
	
	public void run(){
		InputStreamReader input = null;
		BufferedReader reader = null;
		// Needs a period of at least 10: a smaller one gives 0, and the % below then throws
		// ArithmeticException, ending the thread in the catch. A period of 30 gives 3.
		int Round = agent.getPeriod()/10;		//1 record per 10 seconds.
		int nRound = 0;
		double temppower = 0;
		String[] command = {"/bin/sh", "-c", "/pocscript/getPower.sh"};
		
		try {
			Thread.sleep(3000);
			
			proc = Runtime.getRuntime().exec(command);
			input = new InputStreamReader(proc.getInputStream());
			reader = new BufferedReader(input);
 
			while (agent.run()) {
				String powerInfo = reader.readLine();
				if(powerInfo == null){
					Thread.sleep(1000);
					continue;
				}
				
				String[] power = powerInfo.split(",");
				temppower += Double.parseDouble(power[1]);
				nRound++;
				if((nRound % Round) == 0){
					// For example, samples 90, 95 and 100 with Round 3 store 95.
					agent.getVmInfos().power = temppower / Round;
					
					boolean btracker = true;
					double[] utilization = {0.0};
					int i;
					for(i=0; i<agent.getVmInfos().vmCount; i++){
						if(agent.getVmInfos().vms[i].util > 0){
							// Each VM's util is truncated before summing: 20.7 and 35.2 give 55,
							// then 0.55.
							utilization[0] += (int)(agent.getVmInfos().vms[i].util);
						}else{
							// A util of 0 or below, such as the default before xentop reports,
							// skips tracking for this round.
							btracker = false;
						}
					}
					utilization[0] = utilization[0]/100;
					
					if(btracker){
						System.out.print("(vms)-util sys-util power: ");
						for(i=0; i<agent.getVmInfos().vmCount; i++){
							System.out.print(agent.getVmInfos().vms[i].util+" ");
						}
						System.out.print(utilization[0]+" "+agent.getVmInfos().power+"\n");
						prdpower = tracker.track(utilization, agent.getVmInfos().power);
					}
					nRound = 0;
					temppower = 0;
				}		
			}     	
		}catch(Exception e){
		     System.out.println(e.getMessage());
		}
	}
}
