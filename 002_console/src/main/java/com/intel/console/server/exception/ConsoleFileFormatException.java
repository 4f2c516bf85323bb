package com.intel.console.server.exception;

/**
 * An uploaded or read file is not in the expected format.
 */
public class ConsoleFileFormatException extends ConsoleException {
	private static final long serialVersionUID = -1432578240925380627L;

	public ConsoleFileFormatException(String message, int code) {
		super(message, code);
	}
}
