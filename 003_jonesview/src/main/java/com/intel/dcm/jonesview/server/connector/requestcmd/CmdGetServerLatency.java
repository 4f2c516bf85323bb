/*
 * Requests server latency data and passes the reply body, everything after the 3-byte header, to
 * ServerLatencyEx for parsing. The data handler receives either the parsed object or error code
 * -11.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.common.ServerLatencyEx;
import com.intel.dcm.jonesview.common.exception.JvInvalidData;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

import java.util.Arrays;

public class CmdGetServerLatency extends Cmd {
	
	public CmdGetServerLatency(DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		super(Cmd.CMD_COMMUNICATION, new byte[] {CmdType.GET_SERVER_LATENCY, 0x03, 0x00}, doneHandler, dataHandler);
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		if(super.processData(data, errorCode) == CMD_HANDLE_DONE) {
			return CMD_HANDLE_DONE;
		}

		// Response for Get Server Latency command should be 21 bytes at least.
		// If data[0] != 0 and length is not correct, this means some error, such as Wrong Length.
		if (data[0] != 0 && responseLength < 21) {
			Logger.error("Invalid data received for get all latency command: " + toStr(data));
			dataHandler.handleData(null, -11);
			return CMD_HANDLE_DONE;
		}
		
		try {
			// The check above rejects only a nonzero status byte combined with fewer than 21
			// bytes, so every other length reaches this constructor. If the constructor throws
			// JvInvalidData, its message and the raw bytes are logged and -11 is reported instead
			// of the exception escaping.
			ServerLatencyEx info = new ServerLatencyEx(Arrays.copyOfRange(data, 3, responseLength));
			dataHandler.handleData(info, 0);
		} catch (JvInvalidData e) {
			Logger.error(e.getMessage() + ": " + toStr(data));
			dataHandler.handleData(null, -11);
		}
		
		return CMD_HANDLE_DONE;
	}

}
