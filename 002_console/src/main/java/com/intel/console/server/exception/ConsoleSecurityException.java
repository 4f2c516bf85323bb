package com.intel.console.server.exception;

/**
 * A security operation (key, cipher, password hash, TLS) failed; the reason tells which kind.
 */
public class ConsoleSecurityException extends ConsoleException {
	private static final long serialVersionUID = 1931405437419829127L;

	public enum ConsoleSecurityExceptionReason {
		NONE, KEY_INVALID, ILLEGAL_METHOD, INIT, SSL_PROTOCOL
	}

	public ConsoleSecurityException(String message, ConsoleSecurityExceptionReason reason, int code) {
		super(message, code);
	}

	public ConsoleSecurityException(String message, ConsoleSecurityExceptionReason reason, Throwable cause, int code) {
		super(message, cause, code);
	}
}
