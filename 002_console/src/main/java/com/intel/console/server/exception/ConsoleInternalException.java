package com.intel.console.server.exception;

/**
 * An unexpected internal failure (e.g. of a cipher); unchecked.
 */
public class ConsoleInternalException extends ConsoleRuntimeException {
	private static final long serialVersionUID = 6084218497317512839L;

	public ConsoleInternalException(String message, int code) {
		super(message, code);
	}

	public ConsoleInternalException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
