/*
 * Same as Main, but serves the simulated SimAgent on UDP port 1166 and keeps the main thread alive
 * by sleeping forever.
 */
package com.intel.dcm.vmpower.agent;

public class SimulatorMain {
	public static void main(String[] args) {
		SimAgent agent = new SimAgent();
		
		UDPListener listener = new UDPListener(agent, 1166);
		listener.start();
		
		int wait = 30;
		while(true){
			try {
				Thread.sleep(wait*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
