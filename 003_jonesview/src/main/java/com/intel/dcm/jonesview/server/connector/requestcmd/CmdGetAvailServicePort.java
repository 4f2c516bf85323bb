/*
 * Requests the available service ports and decodes the reply body into 16-bit port numbers.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

public class CmdGetAvailServicePort extends Cmd {
	
	public CmdGetAvailServicePort(DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		super(Cmd.CMD_COMMUNICATION, new byte[] {CmdType.GET_ALL_SERVICE_PORTS, 0x03, 0x00}, doneHandler, dataHandler);
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		if (super.processData(data, errorCode) == CMD_HANDLE_DONE) {
			return CMD_HANDLE_DONE;
		}
			
		// A zero status byte or an odd length (header plus whole 2-byte ports) is accepted. For
		// example, responseLength 7 yields ports from bytes 3-4 and 5-6, and the loop bound skips
		// a trailing odd byte.
		if (data[0] == 0 || (responseLength % 2) == 1) {
			int[] ports = new int[(responseLength - 3) / 2];
			int index = 0;
			for (int i = 3; i + 1 < responseLength;) {
				// Low byte first, so 0x90 0x1F decodes to 8080.
				ports[index++] = (data[i+0] & 0xff) + ((data[i+1] & 0xff) << 8);
				i += 2;
			}
			dataHandler.handleData(ports, 0);
		} else {
			Logger.error("Invalid data received for clear clients command: " + toStr(data));
			dataHandler.handleData(null, -11);		
		}
		
		return CMD_HANDLE_DONE;
	}

}
