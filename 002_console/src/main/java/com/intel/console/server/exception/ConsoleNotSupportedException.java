package com.intel.console.server.exception;

/**
 * The operation is not supported for the given entity or setting.
 */
public class ConsoleNotSupportedException extends ConsoleException {
	private static final long serialVersionUID = -8814357727806424083L;

	public ConsoleNotSupportedException(String message, int code) {
		super(message, code);
	}
}
