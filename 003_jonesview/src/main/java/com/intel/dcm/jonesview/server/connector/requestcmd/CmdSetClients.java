/*
 * Builds a SET_CLIENTS request that carries IPv4 addresses as raw octets after a 3-byte header.
 * The reply is reported to the data handler as plain success or error code -11.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

public class CmdSetClients extends Cmd {
	
	public CmdSetClients(String[] IPs, DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		super(Cmd.CMD_COMMUNICATION, null, doneHandler, dataHandler);
		
		// The length is 3 plus 4 bytes per address, written low byte first. For example, two
		// addresses give 11, stored as 0x0B 0x00.
		int dataLen = 3 + IPs.length * 4;
		payload = new byte[dataLen];
		payload[0] = CmdType.SET_CLIENTS;
		payload[1] = (byte)(0xff & dataLen);
		payload[2] = (byte)((0xff00 & dataLen) >> 8);
		int index = 3;
		for (int i = 0; i < IPs.length; i++) {
			String[] ipParts = IPs[i].split("\\.");
			if (ipParts.length != 4) {
				Logger.error("invalid ip: " + IPs[i]);
			}
			// Recomputing the offset from i keeps each address in its own 4-byte slot even after a
			// parse failure in an earlier entry. Bytes that were never written keep the array's
			// zero default.
			index = 3 + i * 4;
			try {
				payload[index++] = (byte)(Integer.parseInt(ipParts[0]) & 0xff);
				payload[index++] = (byte)(Integer.parseInt(ipParts[1]) & 0xff);
				payload[index++] = (byte)(Integer.parseInt(ipParts[2]) & 0xff);
				payload[index++] = (byte)(Integer.parseInt(ipParts[3]) & 0xff);
			} catch (NumberFormatException e) {
				Logger.error("invalid ip: " + IPs[i]);
			}
		}
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		if(super.processData(data, errorCode) == CMD_HANDLE_DONE) {
			return CMD_HANDLE_DONE;
		}
		
		// If data[0] != 0 and length is not correct, this means some error, such as Wrong Length.
		if (data[0] != 0 && responseLength != 3) {
			Logger.error("Invalid data received for set clients command: " + toStr(data));
			dataHandler.handleData(null, -11);
			return CMD_HANDLE_DONE;
		}

		// Success means the status byte is zero or the reply is exactly 3 bytes.
		dataHandler.handleData(null, 0);
		
		return CMD_HANDLE_DONE;
	}

}
