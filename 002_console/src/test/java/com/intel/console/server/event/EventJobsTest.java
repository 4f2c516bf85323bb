/*
 * Runs event-related EventServlet and SettingServlet jobs under one logged-in session while the
 * DcmServer stub pushes events to the EventListener started in setUp. Pushed events are stored
 * asynchronously, so listed polls an op's answer until the expected entry shows up. The tests
 * cover default sensor thresholds and custom-event notifications, SNMP alerts from storage through
 * detail to acknowledgement, created notifications of a sensor-monitored node, and relay of a
 * device SNMP alert by mail to a local GreenMail server. tearDown closes the listener and the mail
 * proxy that setUp started.
 */
package com.intel.console.server.event;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.servlet.DcModelServlet;
import com.intel.console.server.servlet.EventServlet;
import com.intel.console.server.servlet.ServletJobs;
import com.intel.console.server.servlet.SettingServlet;
import com.intel.console.tenantServer.event.TenantMailProxy;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.constants.PredefinedEventType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.dcm.DcmServer;

/**
 * Event ops as a client runs them, with the events the management server pushes to the listener.
 */
public class EventJobsTest {
	/**
	 * Shared by every test; the login happens once in setUp.
	 */
	private static HttpSession session;

	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.init();
		EventListener.init();
		TenantMailProxy.getInstance().init();
		session = ServletJobs.login("event-jobs", 0);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		EventListener.close();
		TenantMailProxy.getInstance().close();
	}

	private static int node(String name) throws Exception {
		// Adds a node with the given name through DcmStub and returns its id.
		return DcmStub.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, name) }, true);
	}

	/** The entry of the entity's list (the op's answer) whose field reads text, once it is stored. */
	private static JsonNode listed(String op, int entityId, String field, String text) throws Exception {
		// Polls up to 50 times at 100 ms, about 5 seconds. It returns the first entry whose field
		// text matches, or null if none appears in time.
		for (int wait = 0; wait < 50; wait++) {
			for (JsonNode one : ServletJobs.run(new EventServlet(), session, op, "{\"id\":" + entityId + "}").path("responseObj")) {
				if (one.path(field).asText().equals(text)) {
					return one;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void eventsNotificationsPredefinedEventsThresholds() throws Exception {
		try (Connection connection = ConnectionProvider.getConnection()) { // the rows of a fresh schema
			// Removes the predefined-event settings and the configuration rows whose names start
			// with sensor_, so that re-running schema.sql inserts its default rows again.
			connection.createStatement().execute("DELETE FROM \"T_Predefined_Event_Settings\";"
					+ " DELETE FROM \"T_Configuration\" WHERE name LIKE 'sensor\\_%'");
			// schema.sql is read relative to the working directory, so the test has to run from
			// the module directory.
			connection.createStatement().execute(new String(
					Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), StandardCharsets.UTF_8));
		}
		JsonNode thresholds = ServletJobs.run(new SettingServlet(), session, "getSensorThreshold", "{}").path("responseObj");
		// The defaults from the schema: CPU temperature 85, thermal margin -10, outlet temperature
		// 45.
		assertEquals("85 -10 45", thresholds.path("sensor_cpu_temp_threshold").asInt() + " "
				+ thresholds.path("sensor_cpu_thermal_margin_threshold").asInt() + " "
				+ thresholds.path("sensor_outlet_temp_threshold").asInt());

		int node = node("event-jobs-" + System.nanoTime());
		int custom = DcmStub.defineCustomEvent(node, CustomEventType.MAX_INLET_TEMP, ConditionOperator.GREATER_THAN, 30, 0, "", true);
		// The custom event is expected as the second entry of the node's notification list.
		JsonNode slot = ServletJobs.run(new EventServlet(), session, "enumerateNotifications", "{\"id\":" + node + "}")
				.path("responseObj").path(1);
		// A custom event defined with a threshold of 30 is listed with its id and with
		// notification off.
		assertEquals(custom + " 30 false", slot.path("notificationId").asInt() + " "
				+ slot.path("eventData").path("threshold").asInt() + " " + slot.path("notification").asBoolean());

		// Registers DEVICE_COMPONENT_FAULT so that the pushed fault is stored; "serverity" is the
		// field name the job reads.
		ServletJobs.run(new EventServlet(), session, "savePredefinedEventSettings",
				"{\"dataArray\":[{\"eventType\":\"DEVICE_COMPONENT_FAULT\",\"serverity\":\"Warning\",\"register\":true}]}");
		String fault = "Component FAN" + System.nanoTime() + " is ERROR";
		DcmServer.get().pushPredefinedEvent(node, PredefinedEventType.DEVICE_COMPONENT_FAULT, SeverityLevel.CRITICAL,
				new Date(), fault, null);
		// Only the type is checked, so the stored severity may differ from the pushed CRITICAL.
		assertEquals("DEVICE_COMPONENT_FAULT", listed("enumerateEventData", node, "description", fault).path("eventType").asText());
	}

	@Test
	public void snmpAlertsIn() throws Exception {
		// SNMP alerts are enabled before the alert is pushed.
		ServletJobs.run(new SettingServlet(), session, "setConfigurations",
				"{\"datas\":[{\"name\":\"enable_snmp_alerts\",\"value\":\"1\"}]}");
		int node = node("snmp-alerts-" + System.nanoTime());
		String message = "Fan failure " + System.nanoTime();
		// The event data has the layout SnmpEventHandler.handleNewEvent parses: enterprise id,
		// generic trap 6 and specific trap 7 on the first line, then one oid=value binding.
		DcmServer.get().pushPredefinedEvent(node, PredefinedEventType.SNMP_EVENT, SeverityLevel.CRITICAL, new Date(),
				message, "1.3.6.1.4.1.32473 6 7\n1.3.6.1.4.1.32473.2.1=FAN1");
		JsonNode alert = listed("enumerateSnmpEventData", node, "message", message);
		// The stored alert keeps the trap's three keys and starts with handled at 0.
		assertEquals("1.3.6.1.4.1.32473 6 7 0", alert.path("enterpriseId").asText() + " " + alert.path("genericTrap").asInt()
				+ " " + alert.path("specificTrap").asInt() + " " + alert.path("handled").asInt());
		int id = alert.path("id").asInt();
		// The single oid=value line becomes the first binding of the detail.
		JsonNode binding = ServletJobs.run(new EventServlet(), session, "getSnmpEventDetail", "{\"id\":" + id + "}")
				.path("responseObj").path("bindings").path(0);
		assertEquals("1.3.6.1.4.1.32473.2.1=FAN1", binding.path("oid").asText() + "=" + binding.path("data").asText());
		// The id must appear as a whole element of the JSON array, with [ or , before it and , or
		// ] after it, so that id 12 does not match 123.
		assertEquals(true, ServletJobs.run(new EventServlet(), session, "getAllEntityWithSNMPAlerts", null)
				.path("responseObj").toString().matches(".*[\\[,]" + node + "[,\\]].*"));

		ServletJobs.run(new EventServlet(), session, "acknowledgeSnmpEvent", "{\"id\":[" + id + "]}");
		// Acknowledging sets handled to 1; listed reads the list again until the alert is found.
		assertEquals(1, listed("enumerateSnmpEventData", node, "message", message).path("handled").asInt());
	}

	@Test
	public void createdNotificationsOfASensorMonitoredNode() throws Exception {
		// Sensor monitoring is turned on for this test and switched off again at its end.
		DcmServer.get().setGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING, "true");
		// The third part of the address changes with nanoTime, so repeated runs register different
		// devices.
		String address = "127.14." + (System.nanoTime() % 250) + ".1";
		// The stub learns the device first so that addDevice can discover it over IPMI.
		DcmServer.get().registerDevice(ProtocolType.IPMI, address, null, new EntityDiscoverInfo(address,
				"com.intel.dcm.plugin.Nm20Plugin", "Server", "S2600", "Sensor monitoring", null, null));
		int node = ServletJobs.run(new DcModelServlet(), session, "addDevice", "{\"type\":\"Server\",\"protocolType\":\"IPMI\",\"ip\":\""
				+ address + "\",\"name\":\"sensor-node-" + address + "\",\"protocolInfo\":[]}").path("responseObj").path("id").asInt();
		int custom = DcmStub.defineCustomEvent(node, CustomEventType.MAX_INLET_TEMP, ConditionOperator.GREATER_THAN, 30, 0, "", true);
		// the criteria object follows the request object in the client's body
		JsonNode listed = ServletJobs.run(new EventServlet(), session, "enumerateCreatedNotifications",
				"{\"id\":" + node + "},\"criteriaObj\":{}").path("responseObj");
		// Exactly one created notification is expected, the custom event defined above.
		assertEquals("1 " + custom, listed.size() + " " + listed.path(0).path("notificationId").asInt());
		DcmServer.get().setGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING, "false");
	}

	@Test
	public void aDeviceSnmpAlertIsRelayedWithoutAStoredGroupConfig() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port number for GreenMail.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.start();
		try (Connection connection = ConnectionProvider.getConnection()) { // a new installation
			// With no group configuration row for owner -1, the relay has to work without it.
			connection.createStatement().execute("DELETE FROM \"T_Email_Group_Config\" WHERE \"ownerId\" = -1");
		}
		// The relay property is turned on and set back to false in finally.
		Configuration.setProperty(InternalProperty.RELAY_DEVICE_SNMP_ALERT.name(), "true");
		ServletJobs.run(new SettingServlet(), session, "setConfigurations",
				"{\"datas\":[{\"name\":\"enable_snmp_alerts\",\"value\":\"1\"}]}");
		String mailbox = "relay" + System.nanoTime() + "@localhost";
		// The receiver is added with customEventOnly set to true, and the SNMP alert is still
		// expected to reach it.
		ServletJobs.run(new EventServlet(), session, "addEmailReceiver", "{\"smtp\":\"127.0.0.1\",\"port\":" + port
				+ ",\"connection\":\"None\",\"password\":\"\",\"sender\":\"console@localhost\",\"receiver\":\"" + mailbox
				+ "\",\"customEventOnly\":true}");
		try {
			String message = "PSU failure " + System.nanoTime();
			DcmServer.get().pushPredefinedEvent(node("relay-" + System.nanoTime()), PredefinedEventType.SNMP_EVENT,
					SeverityLevel.CRITICAL, new Date(), message, "1.3.6.1.4.1.32473 6 8\n1.3.6.1.4.1.32473.2.1=PSU1");
			// Waits up to 10 seconds for one mail, whose body must contain the alert's message.
			assertEquals(true, smtp.waitForIncomingEmail(10000, 1));
			assertEquals(true, GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains(message));
		} finally {
			// Deletes only the receiver this run added, found by its unique mailbox.
			for (JsonNode one : ServletJobs.run(new EventServlet(), session, "getEmailReceivers", null).path("responseObj")) {
				if (one.path("receiver").asText().equals(mailbox)) {
					ServletJobs.run(new EventServlet(), session, "deleteEmailReceiver", "{\"id\":" + one.path("id").asInt() + "}");
				}
			}
			Configuration.setProperty(InternalProperty.RELAY_DEVICE_SNMP_ALERT.name(), "false");
			smtp.stop();
		}
	}
}
