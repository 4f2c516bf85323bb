package com.intel.console.server.exception;

/**
 * A file the operation needs does not exist.
 */
public class ConsoleFileNotFoundException extends ConsoleException {
	private static final long serialVersionUID = 7726453117080553860L;

	public ConsoleFileNotFoundException(String message, int code) {
		super(message, code);
	}
}
