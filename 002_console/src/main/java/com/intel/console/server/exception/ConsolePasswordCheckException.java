package com.intel.console.server.exception;

/**
 * A password did not pass its check.
 */
public class ConsolePasswordCheckException extends ConsoleException {
	private static final long serialVersionUID = 4061734216306522894L;

	public ConsolePasswordCheckException(String message, int code) {
		super(message, code);
	}
}
