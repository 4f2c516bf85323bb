/*
 * Checked exception for UDP connection failures; it extends Exception directly, so a catch of
 * JvException does not catch it, and its constructors forward message and cause.
 */
package com.intel.dcm.jonesview.common.exception;

public class UDPConnException extends Exception {

	private static final long serialVersionUID = -1468057012290628373L;

	public UDPConnException() {
		super();
	}

	public UDPConnException(String message, Throwable cause) {
		super(message, cause);
	}

	public UDPConnException(String message) {
		super(message);
	}

	public UDPConnException(Throwable cause) {
		super(cause);
	}
}
