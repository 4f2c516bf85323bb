/*
 * Completion callback with a status and an event type; CommandDispatcher treats type 1 as a read.
 */
package com.intel.dcm.jonesview.server.connector;

public interface DoneTransmit
{
	public void handleEvent(int status, int type);
}
