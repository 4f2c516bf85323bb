package com.intel.console.server.event;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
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
 * up, on the database and schema .ci/run prepares.
 */
final class EventTestDb {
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
		// the logger reads the configuration, which logs while it loads
		Configuration.getProperty(InternalProperty.APP_LOG_LEVEL.name());
		ConnectionProvider.init();
		ready = true;
	}

	static void execute(String sql) throws Exception {
		try (Connection connection = ConnectionProvider.getConnection();
				Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}
}
