/*
 * Runs queued commands one at a time over a single UDP connection. issueCmd appends to the queue
 * and, when nothing is awaiting a callback, issues the head. A connect or communication send stays
 * at the head until the transport calls handleEvent, which either starts a receive or completes
 * the head and issues the next one. Commands that finish at once are dropped straight away, so the
 * issuing loops run until one stays pending or the queue empties. All public methods are
 * synchronized on the dispatcher.
 */
package com.intel.dcm.jonesview.server.connector;

import com.intel.dcm.jonesview.common.exception.UDPConnException;
import com.intel.dcm.jonesview.logger.Logger;
import com.intel.dcm.jonesview.server.connector.requestcmd.Cmd;
import com.intel.dcm.jonesview.server.netwrok.ErrorCode;
import com.intel.dcm.jonesview.server.netwrok.UDPClient;

import java.io.IOException;
import java.util.LinkedList;

/**
 * This class is used to guarantee that queued commands
 * are executed strictly in serial manner.
 */
public class CommandDispatcher implements DoneTransmit, ConnectFail
{
	private UDPClient nio;
	private String ip = null;
	private static final int PORT = 1165;
	private int timeout;
	private static final int BUFFER_SIZE = 1024;
	private static final int MAX_CMDQ = 100;
	/**
	 * Connection handle from UDPClient; -1 means not connected, and only positive values count as
	 * connected.
	 */
	private int ioHandler = -1;
	private LinkedList<Cmd> cmdQ;
	/**
	 * True while the queue head has been sent and awaits handleEvent; new commands then just
	 * queue.
	 */
	private boolean anyPendingCmd;

	// write result
	private static final int CMD_DONE = -1;
	private static final int CMD_PENDING = 0;

	/**
	 * Create an object of this dispatcher with its own command queue.
	 *
	 * @throws IOException
	 */
	public CommandDispatcher() throws IOException
	{
		nio = UDPClient.getInstance();
		ioHandler = -1;
		timeout = 5000;
		cmdQ = new LinkedList<Cmd>();
		anyPendingCmd = false;
	}

	private int doConnect(Cmd cmd)
	{
		// Already connected: the connect is dropped with no callback.
		if(ioHandler > 0)
		{
			cmdQ.removeFirst();

			return CMD_DONE;
		}

		try
		{
			ioHandler = nio.connect(ip, PORT);

			// The head stays queued, so handleEvent later finishes it.
			nio.send(ioHandler, cmd.getPayload(), cmd.getPayloadLen(), cmd);
			return CMD_PENDING;
		}
		catch(UDPConnException e)
		{
			cmdQ.removeFirst();

			cmd.callUpperHandler(null, -7);

			return CMD_DONE;
		}
	}

	private int doDisconnect(Cmd cmd)
	{
		// Removed before the check, so disconnecting while not connected completes silently.
		cmdQ.removeFirst();

		if(ioHandler > 0)
		{
			try
			{
				nio.close(ioHandler);

				cmd.callUpperHandler(null, 0);
			}
			catch(UDPConnException e)
			{
				cmd.callUpperHandler(null, -8);
			}
			finally
			{
				ioHandler = -1;
			}
		}

		return CMD_DONE;
	}

	private int doCommunication(Cmd cmd)
	{
		int status = 0;
		int err = 0;

		// Example: a communication issued with ioHandler at -1 is removed and gets ERR_NOTCONNECT.
		if(ioHandler > 0)
		{
			try
			{
				nio.send(ioHandler, cmd.getPayload(), cmd.getPayloadLen(), cmd);
			}
			catch(Exception e)
			{
				status = CMD_DONE;
				err = ErrorCode.ERR_WRITE;
			}
		}
		else
		{
			status = CMD_DONE;
			err = ErrorCode.ERR_NOTCONNECT;
		}

		if(status == CMD_DONE)
		{
			cmdQ.removeFirst();

			cmd.callUpperHandler(null, err);
		}

		return status;
	}

	private int issueWrite()
	{
		Cmd cmd = cmdQ.getFirst();
		int rt = CMD_PENDING;

		// 1: connect, 2: disconnect, 3: communicate
		switch(cmd.cmdType)
		{
			case Cmd.CMD_CONNECT:
				rt = doConnect(cmd);
				break;

			case Cmd.CMD_DISCONNECT:
				rt = doDisconnect(cmd);
				break;

			case Cmd.CMD_COMMUNICATION:
				rt = doCommunication(cmd);
				break;
		}

		return rt;
	}

	private void completeCmd()
	{
		// Drops the command whose callback just arrived.
		if(false == cmdQ.isEmpty())
		{
			cmdQ.removeFirst(); // discard completed one
		}

		// validate other 'undone' commands
		if(false == cmdQ.isEmpty())
		{
			int status = CMD_DONE;

			// Keeps issuing until one command is pending or the queue is empty, so anyPendingCmd
			// stays true only with a command in flight.
			do
			{
				status = issueWrite();
			}
			while(status == CMD_DONE && false == cmdQ.isEmpty()); // skip commands finished at once
		}

		if(cmdQ.isEmpty()) // set appropriate state for future operations
		{
			anyPendingCmd = false;
		}
	}

	public synchronized void setIp(String ip)
	{
		this.ip = ip;
	}

	@Override
	public synchronized void handleEvent(int status, int type)
	{
		Cmd cmd = cmdQ.getFirst();

		// 1: a read event
		if(type == 1)
		{
			// A non-zero read status ends the head without a receive.
			if(status != 0)
			{
				completeCmd();
				return;
			}

			byte[] buffer = new byte[BUFFER_SIZE];

			try
			{
				// The command stays at the head while the receive runs.
				nio.receive(ioHandler, timeout, buffer, cmd);
			}
			catch(UDPConnException e)
			{
				cmd.callUpperHandler(null, ErrorCode.ERR_RECEIVE);

				completeCmd();
			}
		}
		else
		{
			/*
			 * the writing status is ignored
			 */
			completeCmd();
		}
	}

	public synchronized void setTimeout(int value)
	{
		timeout = value;
	}

	public synchronized void issueCmd(Cmd cmd)
	{
		// Uses > rather than >=, so the queue may reach 101 entries before a command is refused. A
		// refused command gets no callback.
		if(cmdQ.size() > MAX_CMDQ)
		{
			// Too many commands are pending, limit the command queue size to MAX_CMDQ
			Logger.error("too many commands");
		}
		else
		{
			cmdQ.addLast(cmd);
		}

		if(false == anyPendingCmd) // attempt to issue command
		{
			int status = CMD_DONE;

			do
			{
				status = issueWrite();
				if(status == CMD_PENDING) // a successful I/O
				{
					anyPendingCmd = true;
					break;
				}
			}
			while(false == cmdQ.isEmpty()); // continue to validate other commands
		}
	}

	@Override
	public synchronized void setFailStatus()
	{
		// Only the handle is reset. The queue and anyPendingCmd are left as they are.
		if(ioHandler > 0)
		{
			try
			{
				nio.close(ioHandler);
			}
			catch(UDPConnException e)
			{
				Logger.error(new StringBuilder("Error when to close nio handle: ").append(e.getMessage()).toString());
			}
			finally
			{
				ioHandler = -1;
			}
		}
	}
}
