package com.intel.console.server.exception;

/**
 * Unchecked counterpart of ConsoleException; the servlets report its own code and message.
 */
public class ConsoleRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -3275440170351931648L;

	private int errorCode = -1;

	public ConsoleRuntimeException(String message, int code) {
		super(message);
		this.errorCode = code;
	}

	public ConsoleRuntimeException(String message, Throwable cause, int code) {
		super(message, cause);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
