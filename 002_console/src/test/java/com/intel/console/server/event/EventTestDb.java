package com.intel.console.server.event;

import com.intel.console.server.database.ConnectionProvider;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The console's database for the event tests: the JNDI data source that ConnectionProvider looks
 * up, on the database .ci/run prepares, and the tables the tests use.
 */
final class EventTestDb {
	private static final String[] TABLES = {
			"CREATE TABLE IF NOT EXISTS \"T_Event\" (id serial PRIMARY KEY, description varchar, \"timestamp\" timestamp, \"currentValue\" int, severity int, \"eventType\" varchar, \"entityId\" int, condition int, threshold int, \"notificationId\" int, \"entityName\" varchar, \"customEventId\" int, \"assetTag\" varchar)",
			"CREATE TABLE IF NOT EXISTS \"T_Configuration\" (name varchar PRIMARY KEY, value varchar, modification_date timestamp)",
			"CREATE TABLE IF NOT EXISTS \"T_Email_Receiver\" (receiver_id serial PRIMARY KEY, smtp varchar, port int, connection varchar, account varchar, password varchar, sender varchar, receiver varchar, customeventonly boolean)",
			"CREATE TABLE IF NOT EXISTS \"T_Email_Group_Config\" (id serial PRIMARY KEY, \"ownerId\" int, enabled boolean, \"groupBy\" varchar, \"groupWait\" bigint, \"repeatInterval\" bigint)",
			"CREATE TABLE IF NOT EXISTS \"T_Snmp_Trap_Reciever\" (reciever_id serial PRIMARY KEY, destination varchar, port int, community varchar)",
			"CREATE TABLE IF NOT EXISTS \"T_Predefined_Event_Settings\" (event_type varchar PRIMARY KEY, severity varchar, register boolean)",
			"CREATE TABLE IF NOT EXISTS \"T_Snmp_Event\" (id serial PRIMARY KEY, \"genericTrap\" int, \"specificTrap\" int, \"entityId\" int, \"timestamp\" timestamp, message varchar, \"enterpriseId\" varchar, handled int DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS \"T_Snmp_Binding\" (\"eventId\" int, data varchar, oid varchar)" };
	private static boolean ready = false;

	public static class ContextFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			PGSimpleDataSource source = new PGSimpleDataSource();
			source.setUrl("jdbc:postgresql://127.0.0.1:5432/dcm_console");
			source.setUser("dcmdba");
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> "lookup".equals(method.getName()) ? source : null);
		}
	}

	static synchronized void init() throws Exception {
		if (ready) {
			return;
		}
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ContextFactory.class.getName());
		ConnectionProvider.init();
		try (Connection connection = ConnectionProvider.getConnection();
				Statement statement = connection.createStatement()) {
			for (String table : TABLES) {
				statement.execute(table);
			}
		}
		ready = true;
	}

	static void execute(String sql) throws Exception {
		try (Connection connection = ConnectionProvider.getConnection();
				Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}
}
