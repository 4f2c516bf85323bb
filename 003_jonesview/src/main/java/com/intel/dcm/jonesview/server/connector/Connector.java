package com.intel.dcm.jonesview.server.connector;

import com.intel.dcm.jonesview.server.connector.requestcmd.CmdClearClients;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdConnect;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdDisconnect;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdGetAllLatency;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdGetAvailServicePort;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdGetLatency;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdGetServerLatency;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdPullClients;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdSetClients;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdSetInterval;
import com.intel.dcm.jonesview.server.connector.requestcmd.CmdSetServicePort;

import java.io.IOException;

/**
 * Thin facade: each call queues one command on a single dispatcher, and results arrive
 * asynchronously at the handler.
 */
public class Connector implements IConnector
{
	private CommandDispatcher dispatcher;

	public Connector() throws IOException
	{
		dispatcher = new CommandDispatcher();
	}

	/**
	 * Connect to JONES Host and send responses to data handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void connect(CmdDataHandler dh)
	{
		// The dispatcher is passed twice, as the DoneTransmit and the ConnectFail callback.
		dispatcher.issueCmd(new CmdConnect(dispatcher, dh, dispatcher));
	}

	/**
	 * Set the timeout to wait for a response.
	 *
	 * @param value
	 *            The timeout in seconds.
	 */
	@Override
	public synchronized void setTimeout(int value)
	{
		// Converts seconds to the milliseconds the dispatcher uses; for example 5 becomes 5000.
		dispatcher.setTimeout(value * 1000);
	}

	/**
	 * Set the IP of JONES Host.
	 *
	 * @param ip
	 *            IP address of JONES Host.
	 */
	@Override
	public void setIp(String ip)
	{
		dispatcher.setIp(ip);
	}

	/**
	 * Disconnect the JONES Host and send responses to data handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void disconnect(CmdDataHandler dh)
	{
		// A disconnect takes no dispatcher and finishes in doDisconnect without any network reply.
		dispatcher.issueCmd(new CmdDisconnect(dh));
	}

	/**
	 * Clear the JONES clients and send responses to data handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void clearClients(CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdClearClients(dispatcher, dh));
	}

	/**
	 * Set JONES client IPs and send responses to data handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void setClients(String[] ips, CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdSetClients(ips, dispatcher, dh));
	}

	/**
	 * Get JONES clients' status from the JONES Server and send responses to data
	 * handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void pullClients(CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdPullClients(dispatcher, dh));
	}

	/**
	 * Set the server side port and send responses to data handler.
	 *
	 * @param port
	 *            Port number to set on server side.
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void setServicePort(int port, CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdSetServicePort(port, dispatcher, dh));
	}

	/**
	 * Get latency for currently set clients and send responses to data handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void getLatency(CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdGetLatency(dispatcher, dh));
	}

	/**
	 * Get latency for all clients and send responses to data handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void getAllLatency(CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdGetAllLatency(dispatcher, dh));
	}

	/**
	 * Get all available port numbers from the JONES Host and send responses to data
	 * handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void getAllServicePort(CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdGetAvailServicePort(dispatcher, dh));
	}

	/**
	 * Set service sampling interval on JONES Host and send responses to data
	 * handler.
	 *
	 * @param value
	 *            The interval to be set
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public synchronized void setInterval(int value, CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdSetInterval(value, dispatcher, dh));
	}

	/**
	 * Gets service latency of JONES Host and send responses to data handler.
	 *
	 * @param dh
	 *            Data handler to handle the results.
	 */
	@Override
	public void getServiceLatency(CmdDataHandler dh)
	{
		dispatcher.issueCmd(new CmdGetServerLatency(dispatcher, dh));
	}
}
