/*
 * Requests latency figures for all clients and decodes the reply into an array. Its first entry is
 * the aggregate, tagged ALL_CLIENTS. Each later entry belongs to one client and is keyed by that
 * client's IPv4 address.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.common.CmdType;
import com.intel.dcm.jonesview.common.LatencyInfoWithIdentify;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;

public class CmdGetAllLatency extends Cmd {
	
	public CmdGetAllLatency(DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		super(Cmd.CMD_COMMUNICATION, new byte[] {CmdType.GET_ALL_LATENCY, 0x03, 0x00}, doneHandler, dataHandler);
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		if(super.processData(data, errorCode) == CMD_HANDLE_DONE) {
			return CMD_HANDLE_DONE;
		}

		// Response for Get Latency command for all clients should be 15 bytes at least.
		// If data[0] != 0 and length is not correct, this means some error, such as Wrong Length.
		if (responseLength < 15) {
			Logger.error("Invalid data received for get all latency command: " + toStr(data));
			dataHandler.handleData(null, -11);
			return CMD_HANDLE_DONE;
		}

		// After the 3-byte header the aggregate takes 12 bytes and each client takes 16 (4 address
		// bytes plus three values). For example, responseLength 47 gives (47 - 15) / 16 + 1 = 3
		// entries, ending exactly at byte 47. Integer division drops a trailing partial entry.
		LatencyInfoWithIdentify latencyArray[] = new LatencyInfoWithIdentify[(responseLength - 15)/16 + 1];
		int index = 3;
		for (int i=0; i<latencyArray.length; i++) {
			String identify = null;
			if (i == 0) {
				identify = "ALL_CLIENTS";
			} else {
				int b1, b2, b3, b4;
				b1 = data[index++] & 0xff;
				b2 = data[index++] & 0xff;
				b3 = data[index++] & 0xff;
				b4 = data[index++] & 0xff;
				identify = String.format("%d.%d.%d.%d", b1, b2, b3, b4);
			}
			// Each value is a 32-bit little-endian int, so bytes 10 00 00 00 give 16. A top byte
			// of 0x80 or more yields a negative int.
			int avg = (data[index++] & 0xff) + ((data[index++] & 0xff) << 8) +
					((data[index++] & 0xff) << 16) + ((data[index++] & 0xff) << 24);
			int percentile = (data[index++] & 0xff) + ((data[index++] & 0xff) << 8) +
					((data[index++] & 0xff) << 16) + ((data[index++] & 0xff) << 24);
			int throughput = (data[index++] & 0xff) + ((data[index++] & 0xff) << 8) +
					((data[index++] & 0xff) << 16) + ((data[index++] & 0xff) << 24);
			latencyArray[i] = new LatencyInfoWithIdentify(avg, percentile, throughput, identify);
		}
		
		dataHandler.handleData(latencyArray, 0);
		
		return CMD_HANDLE_DONE;
	}

}
