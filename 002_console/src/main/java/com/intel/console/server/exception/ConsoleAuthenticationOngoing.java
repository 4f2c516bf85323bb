package com.intel.console.server.exception;

/**
 * Authentication of the request is still in progress; the servlet answers nothing more.
 */
public class ConsoleAuthenticationOngoing extends ConsoleException {
	private static final long serialVersionUID = 5522390853040127741L;

	public ConsoleAuthenticationOngoing(String message, int code) {
		super(message, code);
	}
}
