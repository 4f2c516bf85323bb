package com.intel.console.server.exception;

/**
 * Reading or writing a file or stream failed.
 */
public class ConsoleIoException extends ConsoleException {
	private static final long serialVersionUID = 2119946530171402257L;

	public ConsoleIoException(String message, int code) {
		super(message, code);
	}

	public ConsoleIoException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
