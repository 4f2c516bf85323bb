/*
 * Base class for request commands: each one carries an outgoing byte payload and parses the reply.
 * Each command serves as both the transmit and the receive callback. process runs after sending
 * and processData runs after a reply arrives, and both report completion to the DoneTransmit
 * handler as TX_DONE or RX_DONE. Subclasses call super.processData first, which checks the error
 * code and the three-byte header and stores responseLength. Only when it returns
 * CMD_HANDLE_IN_PROGRESS do they decode the body and pass a result or an error code to the
 * CmdDataHandler.
 */
package com.intel.dcm.jonesview.server.connector.requestcmd;

import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.CmdDataHandler;
import com.intel.dcm.jonesview.server.connector.DoneTransmit;
import com.intel.dcm.jonesview.server.netwrok.RxCallback;
import com.intel.dcm.jonesview.server.netwrok.TxCallback;

public abstract class Cmd implements TxCallback, RxCallback {
	protected CmdDataHandler dataHandler;
	protected DoneTransmit doneHandler;
	protected byte[] payload;
	public final int cmdType;
	/**
	 * Set by processData from the reply header; subclasses read it only after the base check
	 * passed, so it then lies in 3..data.length.
	 */
	protected int responseLength;
	
	
	public static final int TX_DONE = 1;
	public static final int RX_DONE = 2;
	
	public static final int CMD_CONNECT = 1;
	public static final int CMD_DISCONNECT = 2;
	public static final int CMD_COMMUNICATION = 3;
	
	public static final int CMD_HANDLE_DONE = -1;
	public static final int CMD_HANDLE_IN_PROGRESS = 0;
	
	
	public Cmd(int cmdType, byte[] payload, DoneTransmit doneHandler, CmdDataHandler dataHandler) {
		this.cmdType = cmdType;
		this.payload = payload;
		this.doneHandler = doneHandler;
		this.dataHandler = dataHandler;
	}
	
	/**
	 * Writes each byte as an unsigned decimal followed by a space, e.g. {0x05, (byte)0xff} gives
	 * "5 255 ", for log messages.
	 */
	public static String toStr(byte[] arr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; ++i) {
			sb.append(arr[i] & 0xff);
			sb.append(' ');
		}
		return sb.toString();
	}
	
	public void callUpperHandler(Object unknown, int errorCode) {
		dataHandler.handleData(unknown, errorCode);
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public int getPayloadLen() {
		return payload.length;
	}
	
	@Override
	public void process(int errorCode) {
		try {
			if (errorCode != 0) {
				dataHandler.handleData(null, errorCode);
			}
		} finally {
			doneHandler.handleEvent(errorCode, TX_DONE);
		}
	}
	
	@Override
	public int processData(byte[] data, int errorCode) {
		try {
			if (errorCode != 0) {
				Logger.error("Error data: errorCode = " + errorCode);
				dataHandler.handleData(null, errorCode);
				return CMD_HANDLE_DONE;
			} else {
				if (data.length < 3) {
					Logger.error("Error data: array length < 3");
					dataHandler.handleData(null, -6);
					return CMD_HANDLE_DONE;
				}
				// Bytes 1..2 hold the little-endian total response length
				responseLength = (data[1] & 0xff) + ((data[2] & 0xff) << 8);
				// E.g. header bytes 0x0b 0x00 give 11; a reply that claims more bytes than were
				// received is rejected with -6.
				if (responseLength < 3 || responseLength > data.length) {
					Logger.error("Error data: response length " + responseLength + " does not match array length " + data.length);
					dataHandler.handleData(null, -6);
					return CMD_HANDLE_DONE;
				}
			}
		} finally {
			// Runs on every return path, so RX_DONE is reported before any subclass decodes the
			// body.
			doneHandler.handleEvent(errorCode, RX_DONE);
		}
		
		return CMD_HANDLE_IN_PROGRESS;
	}
}
