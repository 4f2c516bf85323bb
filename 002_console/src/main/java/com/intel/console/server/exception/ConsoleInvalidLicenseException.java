package com.intel.console.server.exception;

/**
 * No valid license allows the operation.
 */
public class ConsoleInvalidLicenseException extends ConsoleException {
	private static final long serialVersionUID = -3651098283425734466L;

	public ConsoleInvalidLicenseException(String message, int code) {
		super(message, code);
	}
}
