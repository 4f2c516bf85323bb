/*
 * Starts the console through its servlet context listener against a mock context and checks that
 * each expected service thread is alive. It then stops the console and waits for those threads to
 * end. Because the stop tears down the JDBC driver and the data source, the finally block restores
 * both before the threads are checked again.
 */
package com.intel.console.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.TestDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

/**
 * The container starts the console through its context listener, and stops it again.
 */
public class AppContextListenerTest {

    /**
     * These are the names of the threads the started console is expected to run.
     */
    private static final List<String> SERVICE_THREADS = Arrays.asList("Console License Checker",
            "Console event listener", "Console event maintenance", "Layout Snapshot", "SMART Monitor");

    /**
     * Scans every live thread in the JVM by name, so a name shows up once for each live thread
     * that carries it.
     */
    private static List<String> runningServices() {
        List<String> running = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && SERVICE_THREADS.contains(thread.getName())) {
                running.add(thread.getName());
            }
        }
        return running;
    }

    @Test
    public void servicesStartAndStop() throws Exception {
        TestDatabase.init(); // the container's jdbc/dcmdb
        AppContextListener listener = new AppContextListener();
        // The mock context reads its resources from src/main/webapp, relative to the working
        // directory.
        ServletContextEvent event = new ServletContextEvent(
                new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
        listener.contextInitialized(event);
        try {
            // On failure, the message lists the service threads that were found running.
            assertTrue(runningServices().toString(), runningServices().containsAll(SERVICE_THREADS));
        } finally {
            listener.contextDestroyed(event);
            // the stop deregisters the JDBC driver and drops the data source; the other tests share this JVM
            org.postgresql.Driver.deregister();
            org.postgresql.Driver.register();
            ConnectionProvider.init();
        }
        // The threads can outlive contextDestroyed, so the test waits up to about five seconds for
        // them to end before asserting that none remain.
        for (int wait = 0; wait < 50 && !runningServices().isEmpty(); wait++) {
            Thread.sleep(100);
        }
        assertEquals("[]", runningServices().toString());
    }
}
