/*
 * Exception that adds an SDK error code to the message and code kept by ConsoleException; the
 * deprecated message-only constructor leaves that SDK code at 0, and getExternalMessage returns
 * null.
 */
package com.intel.console.server.exception;

public class ConsoleStubException extends ConsoleException {
	private static final long serialVersionUID = -8219723270685723658L;

	private long sdkErrorCode;

	@Deprecated
	public ConsoleStubException(String message) {
		super(message);
		sdkErrorCode = 0;
	}

	public ConsoleStubException(String message, int code, long sdkErrorCode) {
		super(message, code);

		this.sdkErrorCode = sdkErrorCode;
	}

	@Override
	public String getExternalMessage() {
		return null;
	}

	public long getSDKErrorCode() {
		return sdkErrorCode;
	}
}
