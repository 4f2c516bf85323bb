/*
 * Checked exception for a failed database access; it carries a console error code and, in the
 * second form, the underlying cause.
 */
package com.intel.console.server.exception;

/**
 * A database access failed.
 */
public class ConsoleDbException extends ConsoleException {
	private static final long serialVersionUID = 3310977364121702519L;

	public ConsoleDbException(String message, int code) {
		super(message, code);
	}

	public ConsoleDbException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
