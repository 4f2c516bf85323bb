package com.intel.console.server.exception;

/**
 * The request's anti-CSRF id does not match its session.
 */
public class ConsoleCSRFCheckException extends ConsoleException {
	private static final long serialVersionUID = 8204563126408129101L;

	public ConsoleCSRFCheckException(String message, int code) {
		super(message, code);
	}
}
