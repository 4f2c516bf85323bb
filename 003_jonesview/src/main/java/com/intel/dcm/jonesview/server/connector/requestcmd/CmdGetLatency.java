package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

public class CmdGetLatency extends Cmd {
	
	public CmdGetLatency(DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		super(Cmd.CMD_COMMUNICATION, new byte[] {CmdType.GET_TOTAL_LATENCY, 0x03, 0x00}, doneHandler, dataHandler);
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		if(super.processData(data, errorCode) == CMD_HANDLE_DONE) {
			return CMD_HANDLE_DONE;
		}

		// Response for Get Latency command for one client should be 11 bytes.
		// If data[0] != 0 and length is not correct, this means some error, such as Wrong Length.
		if (responseLength < 11 || (data[0] != 0 && responseLength != 11)) {
			Logger.error("Invalid data received for get latency command: " + toStr(data));
			dataHandler.handleData(null, -11);
			return CMD_HANDLE_DONE;
		}

		// Bytes 3..6 and 7..10 are two 4-byte little-endian values, delivered as {avg,
		// percentile}.
		int avg = (data[3] & 0xff) + ((data[4] & 0xff) << 8) + 
				  ((data[5] & 0xff) << 16) + ((data[6] & 0xff) << 24);
		int percentile = (data[7] & 0xff) + ((data[8] & 0xff) << 8) + 
						  ((data[9] & 0xff) << 16) + ((data[10] & 0xff) << 24);
		dataHandler.handleData(new int[] {avg, percentile}, 0);
		
		return CMD_HANDLE_DONE;
	}

}
