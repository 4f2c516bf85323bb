/*
 * Starts EventListener once for the class against the test database. It then defines an
 * IT_EQPMNT_PWR notification above 300 on a fresh stub node and adds power readings of 420 and, a
 * second later, 200. It polls T_Event by the node's name until both are stored. The expected rows
 * carry the notification id, event type and reading, in timestamp order.
 */
package com.intel.console.server.event;

import static org.junit.Assert.assertEquals;

import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.dcm.DcmServer;

/**
 * The management server pushes a notification's events; the listener stores them in T_Event.
 */
public class EventListenerTest {
	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.init();
		// The database is initialised first, so the listener can store what it receives.
		EventListener.init();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		EventListener.close();
	}

	@Test
	public void aNotificationPushedByTheServerIsStored() throws Exception {
		// The name is unique per run because rows are looked up by entityName.
		String name = "listener-node-" + System.nanoTime();
		int node = DcmStub.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, name) }, true);
		int notification = DcmStub.defineNotification(node, CustomEventType.IT_EQPMNT_PWR,
				ConditionOperator.GREATER_THAN, 300, 0, "", true);
		DcmServer.get().addSample(node, MetricType.IT_EQPMNT_PWR, new Date(), 420);
		// One second later than the first reading, so ordering by timestamp puts 420 before 200.
		DcmServer.get().addSample(node, MetricType.IT_EQPMNT_PWR, new Date(System.currentTimeMillis() + 1000), 200);

		String rows = "";
		// Polls at most 50 times at 100 ms, about 5 s. "".split(";") has length 1, and "a;" also
		// splits to 1, so the loop only stops early once "a;b;" gives 2.
		for (int wait = 0; wait < 50 && rows.split(";").length < 2; wait++) {
			Thread.sleep(100);
			// Each pass rebuilds the string from the full query result rather than appending to
			// it.
			rows = "";
			try (Connection connection = ConnectionProvider.getConnection();
					ResultSet res = connection.createStatement().executeQuery(
							"SELECT \"notificationId\", \"eventType\", \"currentValue\" FROM \"T_Event\" WHERE \"entityName\" = '"
									+ name + "' ORDER BY \"timestamp\"")) {
				while (res.next()) {
					rows += res.getInt(1) + " " + res.getString(2) + " " + res.getInt(3) + ";";
				}
			}
		}
		assertEquals(notification + " IT_EQPMNT_PWR 420;" + notification + " IT_EQPMNT_PWR 200;", rows);
	}
}
