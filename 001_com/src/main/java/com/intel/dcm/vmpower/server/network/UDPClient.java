package com.intel.dcm.vmpower.server.network;

import com.intel.dcm.vmpower.server.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * UDPClient provides a way to connect, send data and receive data. One can 
 * get instance, connect and create an UDP channel to transfer data all by 
 * UDPClient.
 *
 */
public class UDPClient {
	/**
	 * Handles wrap modulo this value, so after that many connects an id can repeat and overwrite a
	 * live entry in conns.
	 */
	private static final int MAX_HANDLE_ID = 0xF0000;
	private static final int THREAD_POOL_CORE_SIZE = 8;
	private static final int THREAD_POOL_MAX_SIZE = 8;
	private static final int THREAD_POOL_TIMEOUT = 20000;
	private static UDPClient instance = null;
	private int sequence = 0;
	private Selector selector;
	/**
	 * The two locks make a gate: connect holds selectorThreadLock so the select thread cannot
	 * re-enter select() before a new channel is registered.
	 */
	private ReentrantLock selectorLock; //Only used when access selector on UDPClient side.
	private ReentrantLock selectorThreadLock; //Only used when access selector on SelectThread side
	private HashMap<Integer, ConnInfo> conns;
	private ReentrantReadWriteLock connsRWLock;
	private SelectThread selectThread;
	private volatile boolean isRunning;
	private ThreadPoolExecutor sendPool;
	private ThreadPoolExecutor receivePool;
	
	public synchronized static UDPClient getInstance() throws IOException {
		if (instance == null) {
			instance = new UDPClient();
		}
		return instance;
	}
	
	private UDPClient() throws IOException {
		this.sequence = 0;
		this.selector = Selector.open(); //May throw IOException. Handle it by caller.
		this.selectorLock = new ReentrantLock();
		this.selectorThreadLock = new ReentrantLock();
		this.conns = new HashMap<Integer, ConnInfo>();
		this.connsRWLock = new ReentrantReadWriteLock();
		this.selectThread = new SelectThread();
		this.sendPool = new ThreadPoolExecutor(THREAD_POOL_CORE_SIZE, THREAD_POOL_MAX_SIZE, 
				THREAD_POOL_TIMEOUT, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		this.receivePool = new ThreadPoolExecutor(THREAD_POOL_CORE_SIZE, THREAD_POOL_MAX_SIZE, 
				THREAD_POOL_TIMEOUT, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		this.isRunning = true;
		selectThread.start();
	}
	
	/**
	 * Stop the select thread and the send pool
	 */
	@Override
	protected void finalize() throws Throwable {
		isRunning = false;
		sendPool.shutdown();
		if (selectThread.isAlive()) {
			selector.wakeup();
			selectThread.join();
		}
		super.finalize();
	}
	
	/**
	 * Per-channel state shared by the select thread, the caller and pool tasks, guarded by
	 * sharedMonitor.
	 */
	private static class ConnInfo {
		/**
		 * One Ethernet-MTU-sized datagram; any longer datagram is truncated on receive.
		 */
		private static final int BUFFER_SIZE = 1500;
		public static final int SUCCESS = 0;
		public static final int ERR_WRITE = -1;
		public static final int ERR_NODATA = -2;
		public static final int ERR_READ_EXECEPTION = -3;
		public Object sharedMonitor = new Object();
		public boolean isDataReady;
		public ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		public DatagramChannel channel;
		public int lastErrorCode = SUCCESS; 
	}
	
	private static class SendData implements Runnable {
		private ConnInfo conn = null;
		private ByteBuffer buffer = null;
		SendData(ConnInfo conn, ByteBuffer buffer) {
			this.conn = conn;
			this.buffer = buffer;
		}
		@Override
		public void run() {
			try {
				conn.channel.write(buffer);
			} catch (IOException e) {
				Logger.warn("Fail to write data to channel.", e);
				synchronized(conn.sharedMonitor) {
					conn.lastErrorCode = ConnInfo.ERR_WRITE;
				}
			}
		}
	}
	/**
	 * Asynchronous receive: waits up to timeOut for data, then always calls the handler once,
	 * holding the monitor.
	 */
	private static class ReceiveData implements Runnable {
		private ConnInfo conn = null;
		byte[] buffer = null;
		long timeOut = 0;
		IOCallback ioHandler;
		ReceiveData(ConnInfo conn, byte[] buffer, long timeOut, IOCallback ioHandler) {
			this.conn = conn;
			this.buffer = buffer;
			this.timeOut = timeOut;
			this.ioHandler = ioHandler;
		}
		@Override
		public void run() {
			synchronized (conn.sharedMonitor) {
				int error = 0;
				if (!conn.isDataReady) { //Have not received data
					try {
						// A single wait: a spurious or unrelated wakeup ends the wait early and is
						// then reported as a timeout.
						conn.sharedMonitor.wait(timeOut);
					}
					catch (Exception e) { //interrupted exception
						Logger.error(e.getMessage());
						error = -4;
					}
				}
				
				if (conn.isDataReady && conn.lastErrorCode == ConnInfo.SUCCESS) {//Received data
					// Copies the whole datagram; if the caller's buffer is shorter than the
					// datagram, this throws and the handler is not called.
					conn.buffer.get(buffer, 0, conn.buffer.limit());
					conn.isDataReady = false;
				}
				else {
					if (!conn.isDataReady) {
						error = -5;  //Time out
					}
					else {
						error = conn.lastErrorCode;
					}
				}
				
				try {
					ioHandler.processData(buffer, error);
				}
				catch(Exception er) {
					Logger.error(er.getMessage());
				}
			}
		}
	}
	private class SelectThread extends Thread {
		@Override
		public void run() {
			int selResult = 0;
			SocketAddress socketAddr = null;
			while (isRunning) {
				// Lock and release at once, only to block while connect holds the gate during
				// registration.
				selectorThreadLock.lock();
				selectorThreadLock.unlock();
				selectorLock.lock();
				try {
				selResult = selector.select();
				}
				catch (Exception e) {
					Logger.warn("Error happened when call select().", e);
					continue;
				}
				finally {
					selectorLock.unlock();
				}
				if (selResult == 0) {
					continue;
				}
				try {
					Set<SelectionKey> set = selector.selectedKeys();  
					Iterator<SelectionKey> iterator = set.iterator();
					while(iterator.hasNext()) {
						SelectionKey selectionKey = iterator.next();
						// Selected keys must be removed by hand, or they would be handled again on
						// the next select().
						iterator.remove(); 
						if (!selectionKey.isValid() || !selectionKey.isReadable()) { //Only OP_READ is registered, so valid keys are readable
							continue;
						}
						connsRWLock.readLock().lock();
						ConnInfo conn = conns.get(selectionKey.attachment());
						connsRWLock.readLock().unlock();
						if (conn == null) {
							continue;
						}
						synchronized(conn.sharedMonitor) {
							try {
								// The buffer is reused for every datagram, so any unread datagram
								// is overwritten by the next one.
								conn.buffer.clear();
								if (conn.channel.isConnected()) {
									if (conn.channel.read(conn.buffer) <= 0) {
										conn.lastErrorCode = ConnInfo.ERR_NODATA;
									}
								} else {
									socketAddr = conn.channel.receive(conn.buffer);
									if (socketAddr == null) {
										conn.lastErrorCode = ConnInfo.ERR_NODATA;
									}
								}
								conn.buffer.flip();
								// Set even after ERR_NODATA, so waiters wake and see the error
								// instead of timing out.
								conn.isDataReady = true;
								conn.sharedMonitor.notifyAll();
							} catch (Exception e) {
								Logger.warn("Fail to retrieve data from channel", e);
								conn.lastErrorCode = ConnInfo.ERR_READ_EXECEPTION;
								conn.sharedMonitor.notifyAll();
							}
						}
					}
				}
				catch (Exception e) {
					Logger.warn("Something wrong with selected keys", e);
				}
			}
		}
	}
	
	/**
	 * POST: UDPClient will start listening from a socket and can connect to a host and create a channel for communication.
	 */
	@Deprecated
	public void start() {
		if (!isRunning) {
			isRunning = true;
			selectThread.run();
		}
	}
	
	/**
	 * POST: UDPClient will stop listening from a socket and shut down the send and receive pools.
	 */
	public void stop() throws InterruptedException {
		if (isRunning) {
			isRunning = false;
			sendPool.shutdown();
			receivePool.shutdown();
			selector.wakeup();
			selectThread.join();
		}
	}
	
	/**
	 * PRE: UDPClient has started.
	 * POST: A UDP channel has been created.
	 * @param host: Target host. 
	 * @param port: Target port.
	 * @return: A handler(a virtual ID) to identify the UDP channel.
	 * @throws UDPConnException 
	 */
	public int connect(String host, int port) throws UDPConnException {
		if (!isRunning) {
			throw new UDPConnException("Not running yet, please start first.");
		}
		int handle = -1;
		ConnInfo conn = new ConnInfo();
		try {
			conn.channel = DatagramChannel.open();
			conn.channel.configureBlocking(false);
			SocketAddress server = new InetSocketAddress(host, port);
			conn.channel.connect(server);
			// Pre-increment, so the first handle is 1.
			synchronized (this) {
				handle = ++sequence % MAX_HANDLE_ID;
			}
			
			/*
			 * Block until interest or lock are granted. Holding this lock until
			 * the channel is registered, so the select thread waits before select().
			 */
			selectorThreadLock.lock();
			try {
				if (selectorLock.tryLock()) { //select() is not running, register directly.
					try {
						conn.channel.register(selector, SelectionKey.OP_READ, Integer.valueOf(handle));
					} finally {
						selectorLock.unlock();
					}
				}
				else { //select() is already running, wake it up before registering.
					// register() blocks while select() runs on the same selector, so select() must
					// be woken first.
					selector.wakeup();
					conn.channel.register(selector, SelectionKey.OP_READ, Integer.valueOf(handle));
				}
			}
			finally {
				selectorThreadLock.unlock();
			}

			connsRWLock.writeLock().lock();
			conns.put(handle, conn);
			connsRWLock.writeLock().unlock();
		}
		catch (Exception e1) {
			if (conn.channel != null) {
				try {
					conn.channel.close();
				} catch (IOException e2) {
					throw new UDPConnException("Connect failed and fail to close the channel", e1);
				}
			}
			throw new UDPConnException("Error when connect to host or register channel", e1);
		}
		return handle;
	}
	
	/**
	 * PRE: The UDP channel has been created.
	 * POST: The UDP channel has been closed.
	 * @param handle: The handler of the UDP channel to be closed.
	 * @throws UDPConnException 
	 */
	public void close(int handle) throws UDPConnException {
		if (!isRunning) {
			throw new UDPConnException("Not running yet, please start first.");
		}
		ConnInfo conn = null;
		connsRWLock.writeLock().lock();
		try {
			conn = conns.get(handle);
			if (conn == null) {
				throw new UDPConnException("Invalid handle.");
			}
			conns.remove(Integer.valueOf(handle));
		}
		finally {
			connsRWLock.writeLock().unlock();
		}
		
		try {
			conn.channel.disconnect();
			conn.channel.close();
		} catch (IOException e) {
			throw new UDPConnException("Fail to close the handle", e);
		}
	}
	
	/**
	 * PRE: The UDP channel has been created.
	 * POST: The content of buffer has been handed to the send pool. With async mode, it does not guarantee that the data has been sent.
	 * @param handle: The handler of the UDP, where the data should be sent to.
	 * @param buffer: The buffer where the data is.
	 * @param length: The length of data in the buffer.
	 * @throws UDPConnException 
	 */
	public void send(int handle, byte[] buffer, int length) throws UDPConnException, IndexOutOfBoundsException {
		if (buffer == null || length < 0 || length > buffer.length) {
			throw new UDPConnException("Invalid buffer");
		}
		if (!isRunning) {
			throw new UDPConnException("Not running yet, please start first.");
		}
		connsRWLock.readLock().lock();
		ConnInfo conn = conns.get(handle);
		connsRWLock.readLock().unlock();
		if (conn == null) {
			throw new UDPConnException("Invalid handle.");
		}
		synchronized(conn.sharedMonitor) {
			// Clears any old reply so a later receive waits for the answer to this send.
			conn.isDataReady = false;
			conn.lastErrorCode = ConnInfo.SUCCESS;
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, length);
		sendPool.submit(new SendData(conn, byteBuffer));
	}
	
	/**
	 * PRE: The UDP channel has been created.
	 * POST: The received data has been copied into buffer, waiting at most timeOut milliseconds.
	 * @param handle: The handler of the UDP, where the data should be received from.
	 * @param buffer: The buffer in which the data should be loaded.
	 * @return: The number of bytes received.
	 * @throws UDPConnException 
	 * @throws InterruptedException 
	 */
	public int receive(int handle, long timeOut, byte[] buffer) throws UDPConnException, InterruptedException {
		if (buffer == null || buffer.length == 0) {
			throw new UDPConnException("Invalid buffer");
		}
		if (!isRunning) {
			throw new UDPConnException("Not running yet, please start first.");
		}
		int ret = 0;
		connsRWLock.readLock().lock();
		ConnInfo conn = conns.get(handle);
		connsRWLock.readLock().unlock();
		if (conn == null) {
			throw new UDPConnException("Invalid handle.");
		}
		synchronized (conn.sharedMonitor) {
			// Not looped, so an early wakeup throws as "not ready" rather than waiting again.
			if (!conn.isDataReady) //Have not received data
				conn.sharedMonitor.wait(timeOut);
			if (conn.isDataReady && conn.lastErrorCode == ConnInfo.SUCCESS) {//Received data
				// Throws when the buffer is shorter than the received datagram.
				conn.buffer.get(buffer, 0, conn.buffer.limit());
				conn.isDataReady = false;
				ret = conn.buffer.limit();
			}
			else {
				throw new UDPConnException("Data is not ready or error happened when receiving.");
			}
		}
		return ret;
	}
	
	/**
	 * PRE: The UDP channel has been created.
	 * POST: The receive task has been handed to the receive pool. With async mode, it does not guarantee that the data has been received.
	 * @param handle: The handler of the UDP, where the data should be received from.
	 * @param buffer: The buffer in which the data should be loaded.
	 * @param ioHandler: A handler which can process the received data.
	 * @throws UDPConnException 
	 */
	public void receive(int handle, long timeOut, byte[] buffer, IOCallback ioHandler) throws UDPConnException {
		if (buffer == null || buffer.length == 0) {
			throw new UDPConnException("Invalid buffer");
		}
		if (!isRunning) {
			throw new UDPConnException("Not running yet, please start first.");
		}
		connsRWLock.readLock().lock();
		ConnInfo conn = conns.get(handle);
		connsRWLock.readLock().unlock();
		if (conn == null) {
			throw new UDPConnException("Invalid handle.");
		}
		receivePool.submit(new ReceiveData(conn, buffer, timeOut, ioHandler));
	}
}
