/*
 * Callback for a connection failure; CommandDispatcher implements it by closing its handle.
 */
package com.intel.dcm.jonesview.server.connector;

public interface ConnectFail
{
	public void setFailStatus();
}
