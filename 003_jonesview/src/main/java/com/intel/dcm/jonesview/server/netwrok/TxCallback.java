/*
 * Callback that reports the error code of a finished write.
 */
package com.intel.dcm.jonesview.server.netwrok;

public interface TxCallback {
	void process(int errorCode);
}
