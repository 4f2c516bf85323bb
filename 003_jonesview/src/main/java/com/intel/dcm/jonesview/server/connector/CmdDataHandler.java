/*
 * Callback that receives a command's result object and status code.
 */
package com.intel.dcm.jonesview.server.connector;

public interface CmdDataHandler
{
	public int handleData(Object data, int status);
}
