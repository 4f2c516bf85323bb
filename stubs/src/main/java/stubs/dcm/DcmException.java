// Part of the in-memory stand-in for the management server (see DcmServer).
package stubs.dcm;

/** A failure of the management-server stand-in, carrying the server's error code. */
public class DcmException extends Exception {
	private static final long serialVersionUID = 1L;

	private final long errorCode;

	public DcmException(long errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
