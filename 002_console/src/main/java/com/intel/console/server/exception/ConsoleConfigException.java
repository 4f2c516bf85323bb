package com.intel.console.server.exception;

/**
 * A configuration value is missing or cannot be used.
 */
public class ConsoleConfigException extends ConsoleException {
	private static final long serialVersionUID = -6839263154430557012L;

	public ConsoleConfigException(String message, int code) {
		super(message, code);
	}
}
