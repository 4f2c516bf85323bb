/*
 * Starts an SNMP4J receiver on a free loopback UDP port, registers it as a trap destination with
 * SnmpTrapRecieverManager, and queues every PDU it receives. Each test saves the setting for one
 * predefined event type, registered or not, and sends that event through EventReqHandler. It then
 * counts T_Event rows carrying the test's unique text and polls the queue for a trap. setUp has
 * the receiver listening before the destination is added; tearDown closes it and deletes the
 * destination again.
 */
package com.intel.console.server.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A predefined event the console raises itself: stored and sent as a trap only while its type is
 * registered in the predefined-event settings.
 */
public class EventDeliveryTest {
	private static final String TYPE = CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.name();
	private static Snmp receiver;
	private static SnmpTrapRecieverData destination = new SnmpTrapRecieverData();
	/**
	 * The responder adds PDUs from the SNMP listener thread; a blocking queue lets the tests wait
	 * for one with a timeout.
	 */
	private static BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();

	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.init();
		// Port 0 lets the system choose a free port, which is read back for the destination.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		receiver = new Snmp(transport);
		receiver.addCommandResponder(new CommandResponder() {
			@Override
			public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
				traps.add(event.getPDU());
			}
		});
		receiver.listen();
		// The manager is initialised before the destination is added to it.
		SnmpTrapRecieverManager.getInstance().init();
		destination.setDestination("127.0.0.1");
		destination.setPort(transport.getListenAddress().getPort());
		destination.setCommunity("public");
		SnmpTrapRecieverManager.getInstance().addSnmpTrapReciever(destination);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		receiver.close();
		// The destination is removed by the id it carries after addSnmpTrapReciever.
		SnmpTrapRecieverManager.getInstance().deleteSnmpTrapReciever(destination.getId());
	}

	private static void register(boolean register) throws Exception {
		// Saves only this type's setting, with Warning severity and the given register flag.
		PredefinedEventSettingManager.getInstance().saveEventSettingList(
				new PredefinedEventSettingData[] { new PredefinedEventSettingData(TYPE, "Warning", register) });
	}

	private static int stored(String description) throws Exception {
		try (Connection connection = ConnectionProvider.getConnection();
				ResultSet rows = connection.createStatement().executeQuery(
						"SELECT count(*) FROM \"T_Event\" WHERE description = '" + description + "'")) {
			rows.next();
			return rows.getInt(1);
		}
	}

	@Test
	public void aRegisteredEventIsStoredAndSentAsATrap() throws Exception {
		register(true);
		String info = "3 devices without power monitoring " + System.nanoTime();
		EventReqHandler.sendCustomizedPredefinedEvent(EventReqHandler.ALL_LOGICAL_GROUP_ID, TYPE,
				SeverityLevel.WARNING, 101, new Date(), info);

		// A registered event is stored once.
		assertEquals(1, stored(info));
		// Waits up to 5 seconds for the trap to arrive from the sender.
		PDU trap = traps.poll(5, TimeUnit.SECONDS);
		assertNotNull(trap);
		Map<String, String> values = new HashMap<String, String>();
		// Maps each binding's dotted OID to its value so the fields can be looked up by suffix
		// below.
		for (VariableBinding binding : trap.getVariableBindings()) {
			values.put(binding.getOid().toDottedString(), binding.getVariable().toString());
		}
		String base = EventTrapSender.EVENT_VARIABLES.toDottedString();
		// The trap OID binding must name the event trap; the suffixes below under the event
		// variables are expected to hold the source name, the severity, the type and the event
		// text.
		assertEquals(EventTrapSender.EVENT_TRAP.toDottedString(), values.get(SnmpConstants.snmpTrapOID.toDottedString()));
		assertEquals("DCM Server", values.get(base + ".2"));
		assertEquals("Warning", values.get(base + ".4"));
		assertEquals(TYPE, values.get(base + ".5"));
		assertEquals(info, values.get(base + ".7"));
	}

	@Test
	public void anUnregisteredEventIsDropped() throws Exception {
		register(false);
		// Drops traps left from the other test, so the poll below sees only what this send
		// produces.
		traps.clear();
		String info = "dropped " + System.nanoTime();
		EventReqHandler.sendCustomizedPredefinedEvent(EventReqHandler.ALL_LOGICAL_GROUP_ID, TYPE,
				SeverityLevel.WARNING, 101, new Date(), info);

		assertEquals(0, stored(info));
		// No trap may arrive within one second for an unregistered type.
		assertNull(traps.poll(1, TimeUnit.SECONDS));
	}
}
