/*
 * Status codes passed to connector callbacks: zero means success and every failure is a distinct
 * negative value.
 */
package com.intel.dcm.jonesview.server.netwrok;

public class ErrorCode {
	public static final int NO_ERR = 0;
	public static final int ERR_WRITE = -1;
	public static final int ERR_NODATA = -2;
	public static final int ERR_READ_EXECEPTION = -3;
	public static final int ERR_WAIT = -4;
	public static final int ERR_TIMEOUT = -5;
	public static final int ERR_LEN = -6;
	/**
	 * Like ERR_WRITE and ERR_READ_EXECEPTION, this makes EntityDataHandler disconnect the server.
	 */
	public static final int ERR_CONNECT = -7;
	public static final int ERR_DISCONNECT = -8;
	public static final int ERR_NOTCONNECT = -9;
	public static final int ERR_RECEIVE = -10;
	public static final int ERR_ILLDATA = -11;
}
