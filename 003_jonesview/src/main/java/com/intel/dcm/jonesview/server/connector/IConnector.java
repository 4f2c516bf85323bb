package com.intel.dcm.jonesview.server.connector;

/**
 * All requests run asynchronously in the order they are called, and each result goes to the given
 * handler.
 */
public interface IConnector
{
	/**
	 * Set the IP of JONES Host.
	 *
	 * @param ip
	 *            IP address of JONES Host.
	 */
	public void setIp(String ip);

	/**
	 * Set the timeout value for a JONES request.
	 *
	 * @param value
	 *            The timeout to be set. The unit is second.
	 */
	public void setTimeout(int value);

	/**
	 * Open the UDP connection to JONES Host.
	 *
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void connect(CmdDataHandler dh);

	/**
	 * Close the UDP connection.
	 *
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void disconnect(CmdDataHandler dh);

	/**
	 * Clear monitored clients on the server side.
	 *
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void clearClients(CmdDataHandler dh);

	/**
	 * Specify the monitored clients on the server side.
	 *
	 * @param ips
	 *            The clients to be set.
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void setClients(String[] ips, CmdDataHandler dh);

	/**
	 * Inquiry if the client is currently monitored.
	 *
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void pullClients(CmdDataHandler dh);

	/**
	 * Set UDP port for copying sampling data from JONES server.
	 *
	 * @param port
	 *            The port to be set.
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void setServicePort(int port, CmdDataHandler dh);

	/**
	 * Get latency data of the currently set clients.
	 *
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void getLatency(CmdDataHandler dh);

	/**
	 * Get latency data of all clients.
	 *
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void getAllLatency(CmdDataHandler dh);

	/**
	 * Get service latency from a JONES Host.
	 *
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void getServiceLatency(CmdDataHandler dh);

	/**
	 * Get all available UDP ports from the JONES server.
	 *
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void getAllServicePort(CmdDataHandler dh);

	/**
	 * Set sampling interval for JONES server.
	 *
	 * @param value
	 *            sampling interval in seconds
	 * @param dh
	 *            The processor to receive responses from JONES and pass results to
	 *            callers.
	 */
	public void setInterval(int value, CmdDataHandler dh);
}
