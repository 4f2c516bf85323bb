/*
 * Builds a fixed 5-byte SET_SERVICE_PORT request: the type byte, the total length 5 low byte
 * first, then the port. The reply is reported to the data handler as plain success or error code
 * -11.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

public class CmdSetServicePort extends Cmd {
	
	public CmdSetServicePort(int port, DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		super(Cmd.CMD_COMMUNICATION, null, doneHandler, dataHandler);
		
		payload = new byte[5];
		payload[0] = CmdType.SET_SERVICE_PORT;
		payload[1] = (byte)0x05;
		payload[2] = (byte)0x00;
		// The port goes out as 16 bits, low byte first, so 8080 becomes 0x90 0x1F and any higher
		// bits are dropped.
		payload[3] = (byte)(0xff & port);
		payload[4] = (byte)((0xff00 & port) >> 8);
	}

	@Override
	public int processData(byte[] data, int errorCode) {
		if(super.processData(data, errorCode) == CMD_HANDLE_DONE) {
			return CMD_HANDLE_DONE;
		}
		
		// If data[0] != 0 and length is not correct, this means some error, such as Wrong Length.
		if (data[0] != 0 && responseLength != 3) {
			Logger.error("Invalid data received for set service port command: " + toStr(data));
			dataHandler.handleData(null, -11);
			return CMD_HANDLE_DONE;
		}

		// Reached when the status byte is zero or the reply is exactly 3 bytes.
		dataHandler.handleData(null, 0);
		
		return CMD_HANDLE_DONE;
	}

}
