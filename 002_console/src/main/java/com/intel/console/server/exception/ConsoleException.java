package com.intel.console.server.exception;

/**
 * Base of the console's checked exceptions: a message and the console error code that the
 * servlets put into the error response.
 */
public class ConsoleException extends Exception {
	private static final long serialVersionUID = 4716202853617541309L;

	private int errorCode = -1;

	public ConsoleException(String message) {
		super(message);
	}

	public ConsoleException(String message, int code) {
		super(message);
		this.errorCode = code;
	}

	public ConsoleException(String message, Throwable cause, int code) {
		super(message, cause);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The message that may be shown outside the console.
	 */
	public String getExternalMessage() {
		return getMessage();
	}
}
