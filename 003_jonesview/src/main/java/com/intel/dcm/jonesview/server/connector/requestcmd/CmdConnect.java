/*
 * Probes the link by sending a GET_TOTAL_LATENCY header under the connect command kind. Any
 * nonzero error during sending or receiving marks the fail handler. The finally blocks make sure
 * the done handler always gets TX_DONE after the send and RX_DONE after the reply, even if a
 * handler throws.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.ConnectFail;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

public class CmdConnect extends Cmd {
	private ConnectFail failHandler;
	
	public CmdConnect(DoneTransmit doneHandler, CmdDataHandler dataHandler, ConnectFail failHandler) {
		super(Cmd.CMD_CONNECT, new byte[] {CmdType.GET_TOTAL_LATENCY, 0x03, 0x00}, doneHandler, dataHandler);
		this.failHandler = failHandler;
	}

	@Override
	public void process(int errorCode) {
		try {
			if (errorCode != 0) {
				failHandler.setFailStatus();
			}
		} finally {
			doneHandler.handleEvent(errorCode, TX_DONE);
		}
	}
	
	/**
	 * Reply bytes are ignored; only errorCode decides whether the data handler gets that code or
	 * 0.
	 */
	@Override
	public int processData(byte[] data, int errorCode) {
		try {
			if (errorCode != 0) {
				Logger.error("Error data: errorCode = " + errorCode);
				failHandler.setFailStatus();
				dataHandler.handleData(null, errorCode);
				return CMD_HANDLE_DONE;
			} else {
				dataHandler.handleData(null, 0);
			}
		} finally {
			doneHandler.handleEvent(errorCode, RX_DONE);
		}
		
		return CMD_HANDLE_DONE;
	}
}
