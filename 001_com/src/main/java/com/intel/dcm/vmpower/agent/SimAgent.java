/*
 * SimAgent answers the same commands as Agent, but with two fixed VMs and random readings instead
 * of xentop data. Java runs Agent's constructor first, but this class keeps its own period,
 * VmInfos and tracker in fields that hide the parent's. Its handleCmd calls its own private
 * handleCommand. setPeriod here only stores the value, so no monitor thread is started. Each power
 * request draws new readings, passes the summed utilization and the total power to the tracker,
 * and encodes the returned coefficients in the same layout Agent uses.
 */
package com.intel.dcm.vmpower.agent;

import java.io.IOException;
import java.net.DatagramPacket;

import com.intel.dcm.vmpower.common.CmdType;

import renraVex.AccurateTracker;

public class SimAgent extends Agent {
	private int period = 30;
	private VmInfos vmInfos = null;
	AccurateTracker tracker;
	
	public SimAgent(){
		tracker = new AccurateTracker(1, 0.95, 0.01);
		// Two VMs with ids 0 and 1; GET_VM_POWER reads vms[1] directly, so it relies on this
		// count.
		vmInfos = new VmInfos();
		vmInfos.vmCount = 2;
		vmInfos.power = 80;
		vmInfos.vms = new VmInfo[2];
		vmInfos.vms[0] = new VmInfo();
		vmInfos.vms[1] = new VmInfo();
		vmInfos.vms[0].Id = 0;
		vmInfos.vms[0].Name = "Domain-0";
		vmInfos.vms[0].util = 20;
		vmInfos.vms[1].Id = 1;
		vmInfos.vms[1].Name = "Domain-1";
		vmInfos.vms[1].util = 30;
	}

	/**
	 * Only records the period; no monitor thread is started or restarted.
	 */
	public synchronized void setPeriod(int period) {
		this.period = period;
	}

	public int getPeriod() {
		return period;
	}
	
	public VmInfos getVmInfos() {
		return vmInfos;
	}
	
	private byte[] handleCommand(byte[] command){
		byte cmd = command[0];
		byte[] retcode = null;
		int len;
		int idx;
		int i,j;
		switch(cmd){
		case CmdType.SET_INTERVAL:	// change configuration
			if(command.length < 5){
				System.out.println("invalid command length, command code:"+cmd);
				break;
			}
			// Bytes 3 and 4 hold the period, low byte first; the reply is the bare 3-byte header.
			int period = (command[3] & 0xff) | ((command[4] & 0xff) << 8);
			setPeriod(period);
			retcode = new byte[3];
			retcode[0] = 0;
			retcode[1] = (byte)3;
			retcode[2] = 0;
			break;
		case CmdType.GET_VM_POWER:	// start to get VM power
			
			// Three header bytes plus three per VM; the two VMs give 9.
			int datalen = 3 + 3 * vmInfos.vmCount;
			retcode = new byte[datalen];
			idx = 0;
			retcode[idx++] = 0;
			retcode[idx++] = (byte)(datalen & 0xff);
			retcode[idx++] = (byte)((datalen>>8) & 0xff);
			retcode[idx++] = (byte)vmInfos.vms[0].Id;
			
			// Fresh random samples on each request: power from 80 to 100, util from 20 to 40 and
			// from 30 to 60.
			vmInfos.power = 80 + Math.random()*20;
			vmInfos.vms[0].util = 20 + Math.random()*20;
			vmInfos.vms[1].util = 30 + Math.random()*30;
			
			double[] utilization = new double[1];
			// The sum is truncated before it is scaled: 25.3 + 40.9 gives 66, then 0.66.
			utilization[0] = (int) (vmInfos.vms[0].util + vmInfos.vms[1].util);
			utilization[0] = utilization[0] / 100;
			
			System.out.println("input(utilization/power): "+utilization[0]+" "+vmInfos.power);
			// One tracker instance, created in the constructor, serves every request, turning the
			// scaled utilization and the power into two coefficients.
			double[] prdPower = tracker.track(utilization, vmInfos.power);
			
			System.out.println("output(cpu-pwr-fact/idle-pwr): "+prdPower[0]+" "+prdPower[1]);
			
			// As in Agent, prdPower[1] is added only for the first VM; with coefficients 50 and 40
			// and a util of 30 this is 40 + 15 = 55.
			int power = (int)(prdPower[1] + prdPower[0]*vmInfos.vms[0].util/100);
			System.out.println("domain-0 power): "+power);
			retcode[idx++] = (byte)(power & 0xff);
			retcode[idx++] = (byte)((power >> 8) & 0xff);
			
			for(i=1; i<vmInfos.vmCount; i++){
				retcode[idx++] = (byte)vmInfos.vms[i].Id;
				power = (int)(prdPower[0] * vmInfos.vms[i].util/100);
				System.out.println("domain-1 power): "+power);
				retcode[idx++] = (byte)(power & 0xff);
				retcode[idx++] = (byte)((power >> 8) & 0xff);
			}
			break;
		case CmdType.GET_VM_INFO:	// list VM ids and names
			// Same growing layout as in Agent: id, name length and name bytes per VM, with the
			// length header rewritten each time.
			retcode = new byte[3];
			
			for(idx=0; idx<vmInfos.vmCount; idx++){
				len = retcode.length + 2 + vmInfos.vms[idx].Name.length();
				byte[] temp = new byte[len];
				//copy old
				temp[0] = 0;
				temp[1] = (byte)(len & 0xff);
				temp[2] = (byte)((len >> 8) & 0xff);
				for(i=3;i<retcode.length;i++){
					temp[i] = retcode[i];
				}
				temp[i++] = (byte)(vmInfos.vms[idx].Id & 0xff);
				temp[i++] = (byte)(vmInfos.vms[idx].Name.length() & 0xff);
				byte[] vname = vmInfos.vms[idx].Name.getBytes();
				for(j=0;i<len;){
					temp[i++] = vname[j++];
				}
				
				retcode = null;
				retcode = temp;
			}
			break;
		default:
			System.out.println("invalid comman, command code:"+cmd);
		}
		return retcode;
	}
	
	/////////////////////////////////////////////////////
	// Response UDP request.
	// commandPacket: UDP request packet;
	public byte[] handleCmd(DatagramPacket commandPacket) throws IOException {
		int offset = commandPacket.getOffset();
		byte[] dataBuffer = commandPacket.getData();
		
		if( (dataBuffer.length - offset) < 3 )
			throw new IOException("Invalid command "+this.toStr(dataBuffer)+"");
			 
		// The length header in bytes 1 and 2, low byte first, is checked against both the packet
		// length and the buffer before copying.
		int dataLen = (0xff & dataBuffer[2+offset]) << 8 | (0xff & dataBuffer[1+offset]);
		if( dataLen < 1 || dataLen > commandPacket.getLength() || dataLen > (dataBuffer.length - offset) )
			throw new IOException("Invalid command length "+dataLen+"");
		byte[] command = new byte[dataLen];
		int n = 0;
		for(n=0; n<dataLen; n++){
			command[n] = dataBuffer[n+offset];
		}
		return handleCommand(command);
	}

	private String toStr(byte[] dataBuffer)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < dataBuffer.length; i++){
			sb.append(0xff & dataBuffer[i]);
			sb.append(' ');
		}
		
		return sb.toString();
	}
}
