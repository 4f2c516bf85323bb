package com.intel.console.server.exception;

/**
 * A request value is missing, malformed or out of range. The servlets answer it with the message
 * and, when a reason was given, that reason as the field error.
 */
public class ConsoleIllegalArgumentException extends ConsoleException {
	private static final long serialVersionUID = -5017633870282941095L;

	public enum ConsoleIllegalArgumentExceptionReason {
		ILLEGAL_FORMAT, ILLEGAL_VALUE
	}

	private ConsoleIllegalArgumentExceptionReason reason;

	public ConsoleIllegalArgumentException(String message, int code) {
		super(message, code);
	}

	public ConsoleIllegalArgumentException(String message, ConsoleIllegalArgumentExceptionReason reason, int code) {
		super(message, code);
		this.reason = reason;
	}

	/**
	 * @return the reason's name, or null when the exception was made without one
	 */
	public String[] getFieldErrors() {
		return reason == null ? null : new String[] { reason.name() };
	}
}
