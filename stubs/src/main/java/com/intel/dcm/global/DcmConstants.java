// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.global;

import java.text.SimpleDateFormat;

public class DcmConstants {
	/** Format of the times in the server's event messages; callers clone it before use. */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
}
