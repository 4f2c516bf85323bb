/*
 * Agent answers UDP commands about virtual machines and runs the two monitor threads that fill in
 * their data. handleCmd checks the packet's length header and copies out the command bytes.
 * handleCommand then dispatches on the first byte: it changes the sampling period, reports each
 * VM's estimated power, or lists VM ids and names. Every reply starts with a zero byte and a
 * little-endian total length. The monitor threads poll run() and getPeriod() on this object and
 * share its VmInfos, and the power thread's prdpower array supplies the two coefficients used to
 * build the power reply.
 */
package com.intel.dcm.vmpower.agent;

import java.io.IOException;
import java.net.DatagramPacket;

import com.intel.dcm.vmpower.common.CmdType;

import renraVex.AccurateTracker;

public class Agent {
	/**
	 * Sampling period handed to the monitor threads when they start; a new value only reaches them
	 * through setPeriod, which restarts them.
	 */
	private int period = 30;
	/**
	 * Shared stop flag that the monitor threads read through run().
	 */
	private boolean exit = false;
	private VmInfos vmInfos = null;
	/**
	 * True once the monitor threads have been started; GET_VM_POWER waits on it.
	 */
	private boolean monitoring = false;
	private SysxentopInfo topInfo;
	private VmPowerInfo powerInfo;
	private AccurateTracker tracker;
	
	public Agent(){
		vmInfos = SysxenvmInfo.getVmInfo();
		tracker = new AccurateTracker(1, 0.95, 0.01);
		topInfo = new SysxentopInfo(this);
		powerInfo = new VmPowerInfo(this, tracker);
	}

	public synchronized void setPeriod(int period) {
		// the same period again (a server reconnecting) keeps the running threads
		if(monitoring && period == this.period)	return;
		// The period is stored before any start() below, since each monitor thread reads it only
		// once, when it begins running.
		this.period = period;
		if(monitoring){
			monitoring = false;
			// exit is set before the child processes are destroyed so their read loops see run()
			// false and end, which lets the joins return.
			exit = true;
			if(topInfo.proc != null)	topInfo.proc.destroy();
			if(powerInfo.proc != null)	powerInfo.proc.destroy();
			try {
				topInfo.join();
				powerInfo.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// a finished thread can't be started again: new ones run with the new period
			double[] model = powerInfo.prdpower;
			topInfo = new SysxentopInfo(this);
			powerInfo = new VmPowerInfo(this, tracker);
			// The previous power thread's coefficients are copied into the new one so the power
			// reply keeps using them.
			powerInfo.prdpower = model;
		}
		// exit must be cleared before start(): a thread that still saw it true would leave its
		// loop at once.
		exit = false;
		topInfo.start();
		powerInfo.start();
		monitoring = true;
	}

	public int getPeriod() {
		return period;
	}

	
	public void exit(){
		exit = true;
	}
	
	public boolean run(){
		return !exit;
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
			// Bytes 3 and 4 hold the new period, low byte first; 60, 0 gives 60.
			int period = (command[3] & 0xff) | ((command[4] & 0xff) << 8);
			setPeriod(period);
			// The reply is a bare header: status 0 and length 3.
			retcode = new byte[3];
			retcode[0] = 0;
			retcode[1] = (byte)3;
			retcode[2] = 0;
			break;
		case CmdType.GET_VM_POWER:	// start to get VM power
			// The first power request starts monitoring with the current period, and the sleep
			// loop only waits while monitoring is still false.
			if(monitoring == false)	setPeriod(getPeriod());
			while(monitoring == false){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Three header bytes plus one id and a 16-bit power per VM; two VMs give 3 + 6 = 9.
			int datalen = 3 + 3 * vmInfos.vmCount;
			retcode = new byte[datalen];
			idx = 0;
			retcode[idx++] = 0;
			retcode[idx++] = (byte)(datalen & 0xff);
			retcode[idx++] = (byte)((datalen>>8) & 0xff);
			if(vmInfos.vmCount == 0)	break;	// no VM listed: the header alone
			retcode[idx++] = (byte)vmInfos.vms[0].Id;
			
			if(powerInfo.prdpower == null){
				// Without coefficients each VM reports -1, sent as 0xff 0xff.
				int power = -1;
				retcode[idx++] = (byte)(power & 0xff);
				retcode[idx++] = (byte)((power >> 8) & 0xff);
				for(i=1; i<vmInfos.vmCount; i++){
					retcode[idx++] = (byte)vmInfos.vms[i].Id;
					power = -1;
					retcode[idx++] = (byte)(power & 0xff);
					retcode[idx++] = (byte)((power >> 8) & 0xff);
				}
			}else{
				// Only the first VM gets prdpower[1] added; every VM gets prdpower[0] times its
				// util over 100. With coefficients 50 and 40 and a util of 25 this is 40 + 12.5,
				// truncated to 52.
				int power = (int)(powerInfo.prdpower[1] + powerInfo.prdpower[0] * vmInfos.vms[0].util/100);
				retcode[idx++] = (byte)(power & 0xff);
				retcode[idx++] = (byte)((power >> 8) & 0xff);
				
				for(i=1; i<vmInfos.vmCount; i++){
					retcode[idx++] = (byte)vmInfos.vms[i].Id;
					power = (int)(powerInfo.prdpower[0] * vmInfos.vms[i].util/100);
					retcode[idx++] = (byte)(power & 0xff);
					retcode[idx++] = (byte)((power >> 8) & 0xff);
				}
			}
			
			break;
		case CmdType.GET_VM_INFO:	// list VM ids and names
			// Starts from the 3-byte header and grows a new array for each VM, rewriting the
			// length each time; each entry is the id, the name length, then the name bytes. Two
			// 8-character names give 13 bytes, then 23.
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
			throw new IOException("Invalid command " + this.toStr(dataBuffer));
			 
		// Bytes 1 and 2 give the command's total length, low byte first, header included; it must
		// fit both the received length and the buffer.
		int dataLen = (0xff & dataBuffer[2+offset]) << 8 | (0xff & dataBuffer[1+offset]);
		if( dataLen < 1 || dataLen > commandPacket.getLength() || dataLen > (dataBuffer.length - offset) )
			throw new IOException("Invalid command length " + dataLen);
		byte[] command = new byte[dataLen];
		int n = 0;
		for(n=0; n<dataLen; n++){
			command[n] = dataBuffer[n+offset];
		}
		return handleCommand(command);
	}

	/**
	 * Renders each byte as an unsigned decimal followed by a space, for the error message.
	 */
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
