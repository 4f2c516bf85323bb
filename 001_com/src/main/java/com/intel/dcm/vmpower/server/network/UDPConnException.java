/*
 * Checked exception for UDP channel failures, with the usual constructors taking a message, a
 * cause, both, or neither.
 */
package com.intel.dcm.vmpower.server.network;

public class UDPConnException extends Exception {

	private static final long serialVersionUID = -1468057012290628373L;

	public UDPConnException() {
		super();
	}
	public UDPConnException(String msg, Throwable te) {
		super(msg, te);
	}
	public UDPConnException(String msg) {
		super(msg);
	}
    public UDPConnException(Throwable te) {
        super(te);
    }
}
