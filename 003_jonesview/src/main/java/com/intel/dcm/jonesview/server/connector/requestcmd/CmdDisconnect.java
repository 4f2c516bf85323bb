/*
 * A command with no payload and no done handler; both network callbacks only log an error, and
 * processData returns CMD_HANDLE_DONE.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;

public class CmdDisconnect extends Cmd {	
	public CmdDisconnect(CmdDataHandler dataHandler) {
		super(Cmd.CMD_DISCONNECT, null, null, dataHandler);
	}

	@Override
	public void process(int errorCode) {
		Logger.error("Error to call proecess in CmdDisconnect");
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		Logger.error("Error to call processData in CmdDisconnect");
		return CMD_HANDLE_DONE;
	}
}
