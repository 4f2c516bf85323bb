/*
 * Checked JvException subtype for invalid data, built from a message only.
 */
package com.intel.dcm.jonesview.common.exception;

public class JvInvalidData extends JvException {

	private static final long serialVersionUID = 3950593538866437956L;

	public JvInvalidData(String message) {
		super(message);
	}
}
