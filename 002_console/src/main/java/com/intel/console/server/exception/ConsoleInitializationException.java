package com.intel.console.server.exception;

/**
 * A part of the console (named by component) could not be initialised.
 */
public class ConsoleInitializationException extends ConsoleException {
	private static final long serialVersionUID = -2178531470391624760L;

	public enum ConsoleInitializationExceptionReason {
		INIT_NOT_COMPLETED
	}

	public ConsoleInitializationException(String message, ConsoleInitializationExceptionReason reason,
			String component, int code) {
		super(message, code);
	}
}
