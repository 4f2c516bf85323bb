package com.intel.console.server.event;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives the event messages that the management server pushes. It listens on a TCP port of this
 * machine, subscribes that port with the server, reads one XML message per connection and has an
 * EventParser store and deliver it. It starts the alert delivery (mail receivers, trap
 * destinations) first, and trims the event tables once a day.
 */
public class EventListener {
	private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;
	private static final String SNMP_ALERT_CFG = "enable_snmp_alerts";

	/**
	 * 0 drops the SNMP alerts of devices (the configuration value enable_snmp_alerts).
	 */
	public static AtomicInteger receiveSnmpAlert = new AtomicInteger(0);

	/** port -> the key that signs the messages received on it */
	private static Hashtable<Integer, String> keyMap = new Hashtable<Integer, String>();
	private static ServerSocket serverSocket;
	private static ExecutorService parsers;
	private static Timer maintenance;

	public static synchronized void init() throws Exception {
		receiveSnmpAlert.set(DatabaseAccess.getInstance().getReceiveSnmpAlertConfiguration());
		// events are received and stored even when their delivery cannot start
		try {
			SnmpTrapRecieverManager.getInstance().init();
		} catch (Exception e) {
			AppLogger.error("Failed to read the SNMP trap destinations", e);
		}
		try {
			if (MailProxy.isAvailable()) {
				MailProxy.getInstance().init();
			}
		} catch (Exception e) {
			AppLogger.error("Failed to read the mail receivers", e);
		}

		maintenance = new Timer("Console event maintenance", true);
		maintenance.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					DatabaseAccess.getInstance().maintainEvents();
					DatabaseAccess.getInstance().maintainSnmpEvents();
				} catch (Exception e) {
					AppLogger.error("Failed to trim the event tables", e);
				}
			}
		}, 0, ONE_DAY_MS);

		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final int port = socket.getLocalPort();
		serverSocket = socket;
		parsers = Executors.newFixedThreadPool(4);
		final ExecutorService pool = parsers;
		Thread acceptor = new Thread("Console event listener") {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try (Socket connection = socket.accept()) {
						pool.execute(new EventParser(port, read(connection.getInputStream()), keyMap));
					} catch (Exception e) {
						if (!socket.isClosed()) {
							AppLogger.warn("Failed to receive an event message: " + e.getMessage());
						}
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		keyMap.put(port, DcmStub.subscribeEvents(socket.getInetAddress().getHostAddress(), port));
		AppLogger.info("Event listener on port " + port);
	}

	public static synchronized void close() throws IOException {
		if (serverSocket != null) {
			keyMap.remove(serverSocket.getLocalPort());
			serverSocket.close();
			serverSocket = null;
			parsers.shutdown();
			maintenance.cancel();
		}
		SnmpTrapRecieverManager.getInstance().close();
		if (MailProxy.isAvailable()) {
			MailProxy.getInstance().close();
		}
	}

	/**
	 * Takes the new value of enable_snmp_alerts from the saved configuration values, if they hold
	 * it.
	 */
	public static void setSnmpAlert(PropertyBean[] datas) {
		for (PropertyBean data : datas) {
			if (SNMP_ALERT_CFG.equals(data.getName())) {
				try {
					receiveSnmpAlert.set(Integer.parseInt(data.getValue()));
				} catch (NumberFormatException e) {
					receiveSnmpAlert.set(0);
				}
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
