/*
 * Callback that receives the bytes read and a status code, where zero means success.
 */
package com.intel.dcm.vmpower.server.network;

public interface IOCallback {
	void processData(byte[] data, int errorCode);
}
