/*
 * Requests the client list and decodes the reply body into dotted-quad IPv4 strings, one for each
 * 4-byte group after the 3-byte header.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

public class CmdPullClients extends Cmd {

	public CmdPullClients(DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		super(Cmd.CMD_COMMUNICATION, new byte[] {CmdType.PULL_CLIENTS, 0x03, 0x00}, doneHandler, dataHandler);
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		if (super.processData(data, errorCode) == CMD_HANDLE_DONE) {
			return CMD_HANDLE_DONE;
		}
				
		// Accepted when the status byte is zero or the length is 3 plus a multiple of 4. For
		// example, responseLength 11 gives addresses from bytes 3-6 and 7-10, and bytes short of a
		// full group are skipped by the loop bound.
		if (data[0] == 0 || (responseLength % 4) == 3) {
			String[] pullClients = new String[(responseLength - 3) / 4];
			int index = 0;
			for (int i = 3; i + 3 < responseLength;) {
				int b1, b2, b3, b4;
				// Masking with 0xff keeps octets above 127 positive, so byte 0xC0 prints as 192.
				b1 = data[i+0] & 0xff;
				b2 = data[i+1] & 0xff;
				b3 = data[i+2] & 0xff;
				b4 = data[i+3] & 0xff;
				pullClients[index++] = String.format("%d.%d.%d.%d", b1, b2, b3, b4);
				i += 4;
			}
			dataHandler.handleData(pullClients, 0);
		} else {
			Logger.error("Invalid data received for pull clients command: " + toStr(data));
			dataHandler.handleData(null, -11);
		}
				
		return CMD_HANDLE_DONE;
	}

}
