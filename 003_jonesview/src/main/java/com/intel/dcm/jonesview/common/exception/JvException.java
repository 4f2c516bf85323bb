/*
 * Checked base exception for the application's own errors; its four constructors pass message and
 * cause straight to Exception.
 */
package com.intel.dcm.jonesview.common.exception;

public class JvException extends Exception {

	private static final long serialVersionUID = 4413796324503790602L;

	public JvException() {
		super();
	}

	public JvException(String message, Throwable cause) {
		super(message, cause);
	}

	public JvException(String message) {
		super(message);
	}

	public JvException(Throwable cause) {
		super(cause);
	}

}
