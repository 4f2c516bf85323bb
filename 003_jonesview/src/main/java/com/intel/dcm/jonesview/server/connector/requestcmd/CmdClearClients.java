/*
 * Sends a header-only CLEAR_CLIENT request and reports the reply to the data handler as plain
 * success or failure, with no result data.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

public class CmdClearClients extends Cmd {

	public CmdClearClients(DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		// The header holds the type byte, then the total length 3 written low byte first.
		super(Cmd.CMD_COMMUNICATION, new byte[] {CmdType.CLEAR_CLIENT, 0x03, 0x00}, doneHandler, dataHandler);
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		if(super.processData(data, errorCode) == CMD_HANDLE_DONE) {
			return CMD_HANDLE_DONE;
		}
		
		// If data[0] != 0 and length is not correct, this means some error, such as Wrong Length.
		if (data[0] != 0 && responseLength != 3) {
			Logger.error("Invalid data received for clear clients command: " + toStr(data));
			dataHandler.handleData(null, -11);
			return CMD_HANDLE_DONE;
		}

		// Reached when the status byte is zero or the reply is exactly 3 bytes; both count as
		// success.
		dataHandler.handleData(null, 0);	
		
		return CMD_HANDLE_DONE;
	}

}
