package com.intel.dcm.jonesview.server.netwrok;

import com.intel.dcm.jonesview.common.exception.UDPConnException;
import com.intel.dcm.jonesview.logger.Logger;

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
 * Client class for sending and receiving message by UDP through a
 * shared selector.
 */
public class UDPClient {

    private static final int THREAD_POOL_CORE_SIZE = 8;

    private static final int THREAD_POOL_MAX_SIZE = 8;

    private static final int THREAD_POOL_TIMEOUT = 20000;

    // handle IDs wrap around at this value
    private static final int MAX_HANDLE_ID = 0x10000 * 15;

    // singleton design pattern
    private static UDPClient instance = null;

    private int sequence;

    // singular selector
    private Selector selector = Selector.open();

    // locks used to coordinate channel registration with the select thread
    private ReentrantLock selectorLock;
    private ReentrantLock selectorThreadLock;

    /**
     * collect connection information
     */
    private static class ConnInfo {

        /*
         * The supported receiving and sending packet is one Ethernet frame
         * payload, this should be enough.So this buffer
         * size constant is for general purpose.
         */
        private static final int BUFFER_SIZE = 1500;

        /*
         * The shared monitor is accessed by a Worker thread or an application thread,
         * so recursive locking between two objects should not happen.
         */
        public Object sharedMonitor = new Object();

        public DatagramChannel channel;

        public ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

        public boolean isDataReady;

        /*
         * error code: 0 for no error
         * -1 for send error
         * -2 for receive nothing during selecting
         * -3 for receive error during reading from channel
         * -4 for receive timersleep interrupted
         * -5 for receive timeout, no data
         * -10 for receive unknown error
         */
        public int lastErrorCode = ErrorCode.NO_ERR;
    }

    /*
     * connection handler to ConnInfo map
     */
    private HashMap<Integer, ConnInfo> conns;
    private ReentrantReadWriteLock connsRWLock;

    /**
     * synchronized so that concurrent first calls create only one client and one select thread.
     */
    public synchronized static UDPClient getInstance() throws IOException {
        if (instance == null) {
            instance = new UDPClient();
        }
        return instance;
    }

    private UDPClient() throws IOException {

        sequence = 0;
        selectorLock = new ReentrantLock();
        selectorThreadLock = new ReentrantLock();
        conns = new HashMap<Integer, ConnInfo>();
        connsRWLock = new ReentrantReadWriteLock();
        selectThread = new SelectThread();
        sendPool = new ThreadPoolExecutor(THREAD_POOL_CORE_SIZE, THREAD_POOL_MAX_SIZE, THREAD_POOL_TIMEOUT,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        receivePool = new ThreadPoolExecutor(THREAD_POOL_CORE_SIZE, THREAD_POOL_MAX_SIZE, THREAD_POOL_TIMEOUT,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // isRunning must be true before the thread starts, or the select loop would exit at once.
        isRunning = true;

        selectThread.start();
    }

    @Override
    protected void finalize() throws Throwable {

        // TODO make sure the threads can hear the message.
        isRunning = false;

        sendPool.shutdown();

        if (selectThread.isAlive()) {
            selector.wakeup();
            selectThread.join();
        }

        super.finalize();
    }

    /**
     * For sending packet with callback method for further processing
     */
    private static class SendData implements Runnable {

        private ConnInfo conn = null;

        private ByteBuffer buffer = null;

        private TxCallback callback = null;

        /**
         * Transmit without callback
         *
         * @param conn   ConnInfo
         * @param buffer packet to send
         */
        SendData(ConnInfo conn, ByteBuffer buffer) {
            this.conn = conn;
            this.buffer = buffer;
        }

        /**
         * Transmit with callback
         *
         * @param conn     ConnInfo
         * @param buffer   packet to send
         * @param callback callback method
         */
        SendData(ConnInfo conn, ByteBuffer buffer, TxCallback callback) {
            this.conn = conn;
            this.buffer = buffer;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // The previous error is cleared on every send, so a later receive is not failed by
                // an old error.
                conn.lastErrorCode = ErrorCode.NO_ERR;
                conn.channel.write(buffer);
            } catch (Exception e) {
                Logger.warn("Fail to write data to channel: " + e.getMessage());
                // keep the error code consistent with standard send() function
                synchronized (conn.sharedMonitor) {
                    conn.lastErrorCode = ErrorCode.ERR_WRITE;
                }
            }

            // The callback always runs, with 0 on success or -1 after a failed write.
            if (callback != null) {
                try {
                    //whatever what happen should call to client
                    callback.process(conn.lastErrorCode);
                } catch (Exception e) {
                    Logger.error("Error happened when call IO handler after sent data: " + e.getMessage());
                }
            }
        }
    }

    /**
     * For receiving packet with callback method for further processing
     */
    private static class ReceiveData implements Runnable {

        private ConnInfo conn = null;
        byte[] buffer = null;
        long timeOut = 0L;
        RxCallback ioHandler;

        ReceiveData(ConnInfo conn, byte[] buffer, long timeOut, RxCallback ioHandler) {
            this.conn = conn;
            this.buffer = buffer;
            this.timeOut = timeOut;
            this.ioHandler = ioHandler;
        }

        @Override
        public void run() {
            synchronized (conn.sharedMonitor) {
                try {
                    // A stored error from an earlier send or read makes this receive report that
                    // error without waiting.
                    if (conn.lastErrorCode == ErrorCode.NO_ERR) {
                        if (conn.isDataReady == false) {  //if data is not ready
                            try {
                                // A timeOut of 0 waits until the select thread notifies. The wait
                                // releases sharedMonitor so the select thread can deliver the
                                // data.
                                conn.sharedMonitor.wait(timeOut);
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                                conn.lastErrorCode = ErrorCode.ERR_WAIT;
                            }
                        }
                        if (conn.lastErrorCode == ErrorCode.NO_ERR) {
                            if (conn.isDataReady) {  // make sure data is ready
                                // If the caller's array is shorter than the datagram, get()
                                // throws, and the outer catch reports -10.
                                conn.buffer.get(buffer, 0, conn.buffer.limit());
                                conn.isDataReady = false;
                            } else {
                                conn.lastErrorCode = ErrorCode.ERR_TIMEOUT;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("Error happened during receive: " + e.getMessage());
                    conn.lastErrorCode = ErrorCode.ERR_RECEIVE;
                }
                try {
                    //whatever what happen should call to client
                    ioHandler.processData(buffer, conn.lastErrorCode);
                } catch (Exception er) {
                    Logger.error("Error happened when call IO handler after received data: " + er.getMessage());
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
                /*
                 * connect() holds selectorThreadLock while it registers a channel
                 * and wakes up select(). Passing through selectorThreadLock here
                 * makes this thread wait until the registration is done before
                 * calling select() again; selectorLock is held while selecting.
                 */
                selectorThreadLock.lock();
                selectorThreadLock.unlock();

                // Holding selectorLock during select() lets connect() learn, through tryLock(),
                // whether the selector is currently blocked.
                selectorLock.lock();
                try {
                    // select() blocks until a registered channel is readable or wakeup() is
                    // called; register() from another thread can block while this call is in
                    // progress, which is why connect() coordinates through both locks.
                    selResult = selector.select();

                } catch (Exception e) {
                    Logger.warn("Error happened when call select().", e);
                    continue;

                } finally {
                    selectorLock.unlock();
                }

                if (selResult == 0) {
                    // loop less and keep this thread more alive
                    continue;
                }

                try {

                    Set<SelectionKey> set = selector.selectedKeys();

                    Iterator<SelectionKey> iterator = set.iterator();

                    while (iterator.hasNext()) {

                        SelectionKey selectionKey = iterator.next();

                        // The selector never clears selectedKeys itself, so each key is removed
                        // here. Otherwise it would be handled again after the next select().
                        iterator.remove();

                        if ((selectionKey.isValid()) && selectionKey.isReadable()) {

                            ConnInfo conn;

                            connsRWLock.readLock().lock();
                            // The attachment is the boxed Integer handle set by connect(), so it
                            // matches the map key directly.
                            conn = conns.get(selectionKey.attachment());
                            connsRWLock.readLock().unlock();

                            // The handle was closed, or is not yet in conns, so the datagram is
                            // not read into any buffer.
                            if (conn == null) {
                                continue;
                            }

                            synchronized (conn.sharedMonitor) {
                                try {

                                    // Each read overwrites the previous datagram. An earlier
                                    // datagram that no receiver copied out is lost.
                                    conn.buffer.clear();

                                    if (conn.channel.isConnected()) {
                                        // The channel is always connected by connect(). A datagram
                                        // longer than BUFFER_SIZE is truncated to 1500 bytes by
                                        // the channel.
                                        if (conn.channel.read(conn.buffer) <= 0) {
                                            conn.lastErrorCode = ErrorCode.ERR_NODATA;
                                        }
                                    } else {
                                        socketAddr = conn.channel.receive(conn.buffer);
                                        if (null == socketAddr) {
                                            conn.lastErrorCode = ErrorCode.ERR_NODATA;
                                        }
                                    }

                                    // After flip(), limit equals the number of bytes read.
                                    // Receivers copy exactly limit bytes.
                                    conn.buffer.flip();
                                    // isDataReady is set even when the error code was just set to
                                    // -2, in which case limit is 0.
                                    conn.isDataReady = true;

                                    // This wakes every receiver waiting on this connection; only
                                    // the first one to copy the data sees isDataReady still true.
                                    conn.sharedMonitor.notifyAll();

                                } catch (Exception e) {
                                    Logger.warn("Fail to retrieve data from channel: " + e.getMessage());
                                    conn.lastErrorCode = ErrorCode.ERR_READ_EXECEPTION;
                                    conn.sharedMonitor.notifyAll();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Logger.warn("Something wrong with selected keys", e);
                }
            }
        }
    }

    private ThreadPoolExecutor sendPool;
    private ThreadPoolExecutor receivePool;
    private SelectThread selectThread;
    private volatile boolean isRunning;

    /**
     * Start "udp client service" by running the select loop on the calling thread
     */
    @Deprecated
    public void start() {
        if (!isRunning) {
            isRunning = true;
            // run() is called directly rather than start(), so this blocks the calling thread in
            // the select loop until stop() is called.
            selectThread.run();
        }
    }

    /**
     * Stop "udp client service", select thread will wake up and check status
     *
     * @throws InterruptedException when join() is interrupted
     */
    public void stop() throws InterruptedException {
        if (isRunning) {
            isRunning = false;
            sendPool.shutdown();
            receivePool.shutdown();
            // wakeup() makes a blocked select() return, so the loop sees isRunning false and
            // join() can finish.
            selector.wakeup();
            selectThread.join();
        }
    }

    /**
     * Connect to remote host and apply resource for the connection
     *
     * @param host should be host name
     * @param port port of host
     * @return connection handler
     * @throws UDPConnException if any fatal failure happen, throw exception
     */
    public int connect(String host, int port) throws UDPConnException {

        if (!isRunning) {
            // Once stop() has run, isRunning is false, so every public call fails here.
            throw new UDPConnException("Not running yet, please " + "start first.");
        }

        int Handle = -1;
        ConnInfo conn = new ConnInfo();

        try {

            conn.channel = DatagramChannel.open();
            conn.channel.configureBlocking(false);
            SocketAddress server = new InetSocketAddress(host, port);
            conn.channel.connect(server);

            //TODO: handle id method needs to be upgraded
            synchronized (this) {
                Handle = ++sequence % MAX_HANDLE_ID;
            }

            selectorThreadLock.lock();
            try {
                // If tryLock() succeeds, this thread is not inside select() and can register at
                // once. Holding selectorThreadLock first keeps the select thread from entering
                // select() again before registration finishes.
                if (selectorLock.tryLock()) {
                    try {
                        // The handle is attached to the key so the select thread can find the
                        // ConnInfo in conns from a readable key.
                        conn.channel.register(selector, SelectionKey.OP_READ, Handle);
                    } finally {
                        selectorLock.unlock();
                    }
                } else {
                    // The selector is blocked in select(), so it is woken up first. The select
                    // thread then stops at selectorThreadLock until this block releases it, and
                    // the registration below can proceed.
                    selector.wakeup();
                    conn.channel.register(selector, SelectionKey.OP_READ, Handle);
                }
            } finally {
                selectorThreadLock.unlock();
            }

            // The connection is only put into conns after registration. A key that becomes
            // readable earlier finds no entry and its datagram is skipped.
            connsRWLock.writeLock().lock();
            conns.put(Handle, conn);
            connsRWLock.writeLock().unlock();

            return Handle;

        } catch (Exception e1) {

            if (conn.channel != null) {
                try {
                    conn.channel.close();
                } catch (IOException e2) {
                    throw new UDPConnException("Connect failed and fail to " + "close the channel", e1);
                }
            }
            throw new UDPConnException("Error when connect to host or " + "register channel", e1);
        }
    }

    /**
     * When closing the handle connection, the client manages the method as a blocking
     * process.
     *
     * @param handle connection handler
     * @throws UDPConnException if the handle is not an effective connection handler,
     *                          or when fail to close the handle, the method should
     *                          throw exception.
     */
    public void close(int handle) throws UDPConnException {

        if (!isRunning) {
            throw new UDPConnException("Not running yet, please " + "start first.");
        }

        ConnInfo conn = null;

        // The entry is removed under the write lock before the channel is closed, so the select
        // thread finds no ConnInfo for late keys.
        connsRWLock.writeLock().lock();
        try {
            conn = conns.get(handle);
            if (conn == null) {
                throw new UDPConnException("Invalid handle.");
            }
            conns.remove(handle);
        } finally {
            connsRWLock.writeLock().unlock();
        }

        try {
            conn.channel.disconnect();
            // Closing the channel also cancels its selection key, so the selector stops reporting
            // it.
            conn.channel.close();
        } catch (IOException e) {
            throw new UDPConnException("Fail to close the handle", e);
        }
    }

    /**
     * Sending message to has succeeded connection handle, when sending come
     * up against any problem, it will set an error code
     *
     * @param handle connection handler
     * @param buffer cache sending data
     * @param length number of bytes to send
     * @throws UDPConnException when the buffer or handle is invalid or the client is not running
     */
    @Deprecated
    public void send(int handle, byte[] buffer, int length) throws UDPConnException, IndexOutOfBoundsException {

        // buffer invalid, consider null buffer and actual length
        if (buffer == null || length < 0 || length > buffer.length) {
            throw new UDPConnException("Invalid buffer");
        }

        if (!isRunning) {
            throw new UDPConnException("Not running yet, please " + "start first.");
        }

        ConnInfo conn;

        connsRWLock.readLock().lock();
        conn = conns.get(handle);
        connsRWLock.readLock().unlock();

        if (conn == null) {
            throw new UDPConnException("Invalid handle.");
        }

        // Clearing isDataReady before sending means a datagram that arrived earlier is not taken
        // as the reply.
        synchronized (conn.sharedMonitor) {
            // In case this is a nested function, the old data should be regarded as flushed.
            conn.isDataReady = false;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, length);

        // wrap() shares the caller's array, so the caller must not change it before the pool
        // thread writes it.
        sendPool.submit(new SendData(conn, byteBuffer));
    }

    /**
     * Sending message with a callback method to has succeeded connection handle, when
     * sending come up against any problem, it will set an error code and fire the
     * error call back function
     *
     * @param handle   connection handler
     * @param buffer   cache sending data
     * @param length   number of bytes to send
     * @param callback application layer callback function to execute
     * @throws UDPConnException when the buffer or handle is invalid or the client is not running
     */
    public void send(int handle, byte[] buffer, int length, TxCallback callback)
            throws UDPConnException, IndexOutOfBoundsException {

        // buffer invalid, consider null buffer and actual length
        if (buffer == null || length < 0 || length > buffer.length) {
            throw new UDPConnException("Invalid buffer");
        }

        if (!isRunning) {
            throw new UDPConnException("Not running yet, please " + "start first.");
        }

        ConnInfo conn;

        connsRWLock.readLock().lock();
        conn = conns.get(handle);
        connsRWLock.readLock().unlock();

        if (conn == null) {
            throw new UDPConnException("Invalid handle.");
        }

        // Clearing isDataReady before sending means a datagram that arrived earlier is not taken
        // as the reply.
        synchronized (conn.sharedMonitor) {
            // In case this is a nested function, the old data should be regarded as flushed.
            conn.isDataReady = false;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, length);

        // wrap() shares the caller's array, so the caller must not change it before the pool
        // thread writes it.
        sendPool.submit(new SendData(conn, byteBuffer, callback));
    }

    /**
     * Waits for a message on the connection and copies it into the given buffer.
     *
     * @param handle  connection handler
     * @param timeOut receive timeout in millisecond unit
     * @param buffer  receiving data cache
     * @return the actual length of the received message
     * @throws UDPConnException when the buffer or handle is invalid, the client is not
     *                          running, or no data is ready or a receive error happened
     * @throws InterruptedException if any thread has interrupted the current thread
     *                              while waiting.
     */
    @Deprecated
    public int receive(int handle, long timeOut, byte[] buffer)
            throws UDPConnException, InterruptedException {

        if (buffer == null || buffer.length == 0) {
            throw new UDPConnException("Invalid buffer");
        }

        if (!isRunning) {
            throw new UDPConnException("Not running yet, please " + "start first.");
        }

        int ret = 0;
        ConnInfo conn;

        connsRWLock.readLock().lock();
        conn = conns.get(handle);
        connsRWLock.readLock().unlock();

        if (conn == null) {
            throw new UDPConnException("Invalid handle.");
        }

        synchronized (conn.sharedMonitor) {
            if (conn.isDataReady == false) {
                // A timeOut of 0 waits until data arrives, with no time limit.
                conn.sharedMonitor.wait(timeOut);
            }

            // make sure data is ready and no Rx error
            if (!conn.isDataReady || conn.lastErrorCode != ErrorCode.NO_ERR) {
                throw new UDPConnException("Data is not ready or error happened" + " when receiving.");
            }

            // This throws IndexOutOfBoundsException to the caller when buffer is shorter than the
            // received datagram.
            conn.buffer.get(buffer, 0, conn.buffer.limit());
            conn.isDataReady = false;

            // The returned length is the datagram size, which is 0 when the last read got nothing.
            ret = conn.buffer.limit();
        }

        return ret;
    }

    /**
     * While receiving any message from socket, it will have the message
     * and any problem status feedback to caller. If received nothing in
     * the timeout time, the callback is called with a timeout error code
     *
     * @param handle    connection handler
     * @param timeOut   receive timeout in millisecond unit
     * @param buffer    receiving data cache
     * @param ioHandler application layer callback function to execute
     * @throws UDPConnException when the buffer or handle is invalid or the client is not running
     */
    public void receive(int handle, long timeOut, byte[] buffer, RxCallback ioHandler) throws UDPConnException {

        if (buffer == null || buffer.length == 0) {
            throw new UDPConnException("Invalid buffer");
        }

        if (!isRunning) {
            throw new UDPConnException("Not running yet, please " + "start first.");
        }

        ConnInfo conn;

        connsRWLock.readLock().lock();
        conn = conns.get(handle);
        connsRWLock.readLock().unlock();

        if (conn == null) {
            throw new UDPConnException("Invalid handle.");
        }

        // Waiting happens on a receivePool thread, and this call returns at once. With 8 threads,
        // at most 8 receives wait at the same time, and the rest queue.
        receivePool.submit(new ReceiveData(conn, buffer, timeOut, ioHandler));
    }
}
