/*
 * Checked JvException subtype for rejected arguments, built from a message only.
 */
package com.intel.dcm.jonesview.common.exception;

public class JvIllegalArg extends JvException {

	private static final long serialVersionUID = 204850585310528668L;

	public JvIllegalArg(String message) {
		super(message);
	}
}
