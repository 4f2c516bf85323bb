package com.intel.console.server.exception;

/**
 * The user is not authenticated or lacks the privilege for the operation.
 */
public class ConsoleAuthCheckException extends ConsoleException {
	private static final long serialVersionUID = -2740180411592384425L;

	public ConsoleAuthCheckException(String message, int code) {
		super(message, code);
	}

	public ConsoleAuthCheckException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
