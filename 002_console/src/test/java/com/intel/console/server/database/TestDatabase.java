package com.intel.console.server.database;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.InitialContextFactory;

/**
 * Test support: gives ConnectionProvider the data source a container would bind as jdbc/dcmdb,
 * made by ConnectionProvider itself as the container's resource factory from the console's settings
 * (the database .ci/run prepares).
 */
public class TestDatabase implements InitialContextFactory {

    private static boolean ready;

    public static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestDatabase.class.getName());
        ConnectionProvider.init();
        ready = true;
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    if (!"lookup".equals(method.getName())) {
                        return null;
                    }
                    Reference resource = new Reference("javax.sql.DataSource");
                    resource.add(new StringRefAddr("driverClassName", "org.postgresql.Driver"));
                    return new ConnectionProvider().getObjectInstance(resource, null, null, null);
                });
    }
}
