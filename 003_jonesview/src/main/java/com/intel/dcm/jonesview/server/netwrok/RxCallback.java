/*
 * Callback that receives bytes read from the network with an error code.
 */
package com.intel.dcm.jonesview.server.netwrok;

public interface RxCallback {
	int processData(byte[] data, int error);
}
