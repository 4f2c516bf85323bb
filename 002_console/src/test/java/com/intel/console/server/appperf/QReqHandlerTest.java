/*
 * Runs one scenario against a registry on a free local port. Status is false before the registry
 * exists and true once a Core is bound as JvMgmt. A server is then added, its autoEvent switched
 * and its port changed. Invalid requests are refused without side effects, and the server is
 * deleted. Requests are built from JSON with Jackson. The VM power client reads the same
 * RMI_REGISTRY setting, so it is checked in the same registry.
 */
package com.intel.console.server.appperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.vmpower.VmGetPowerRequest;
import com.intel.console.server.vmpower.VmPowerReqHandler;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;
import com.intel.dcm.jonesview.server.service.Core;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.junit.Test;

import stubs.jones.LatencyAgent;

/*
 * The RMI clients against the application-performance server (003_jonesview), bound in a registry
 * at the address the console setting RMI_REGISTRY names; the server watches a latency agent on
 * 127.0.0.9.
 */
public class QReqHandlerTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Builds a request bean from JSON text; fields the JSON does not name keep their default
     * values.
     */
    private static <T> T bean(String json, Class<T> type) throws Exception {
        return JSON.readValue(json, type);
    }

    /**
     * Finds one server by id among those that jvGetServer returns for a request with id 0. Null
     * means it is absent, which is how the refused move and the deletion are checked.
     */
    private static JvServerData server(int id) throws Exception {
        for (JvServerData server : QReqHandler.jvGetServer(bean("{\"id\":0}", IdRequest.class))) {
            if (server.getId() == id) {
                return server;
            }
        }
        return null;
    }

    @Test
    public void serversAreAddedMovedSwitchedAndDeletedThroughTheConfiguredRegistry() throws Exception {
        TestDatabase.init();
        System.setProperty("sdk.config.file", "../003_jonesview/conf/user.config.xml");
        int port;
        // A socket on port 0 gets a free port from the OS. It is closed before the registry is
        // created on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration.setProperty(InternalProperty.RMI_REGISTRY.toString(), "localhost:" + port);
        // Nothing listens on the configured port yet, so the status call must fail and report
        // false.
        assertFalse(QReqHandler.jvGetStatus());

        Registry registry = LocateRegistry.createRegistry(port);
        registry.rebind("JvMgmt", new Core() {
            private static final long serialVersionUID = 1L;
        });
        LatencyAgent agent = new LatencyAgent("127.0.0.9");
        agent.start();
        try (ServerSocket web = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.9"))) {
            assertTrue(QReqHandler.jvGetStatus());
            // Nothing is bound as VmPowerMonitor in this registry, so the VM status is false even
            // though the registry answers.
            assertFalse(VmPowerReqHandler.vmGetStatus());

            QReqHandler.jvAddServer(bean("{\"id\":9901,\"ip\":\"127.0.0.9\",\"servicePort\":" + web.getLocalPort()
                    + "}", QJvServer.class));
            // A newly added server starts with autoEvent 1.
            assertEquals(1, server(9901).getAutoEvent());
            QReqHandler.jvSetServer(bean("{\"id\":9901,\"autoEvent\":0}", QJvServer.class));
            // Updating changes servicePort to 1, and the autoEvent of 0 set just before is kept.
            QReqHandler.jvUpdateServer(bean("{\"id\":9901,\"ip\":\"127.0.0.9\",\"servicePort\":1}", QJvServer.class));
            assertEquals(1, server(9901).getServicePort());
            assertEquals(0, server(9901).getAutoEvent());
            try {
                // Moving an id that was never added throws, and the id must not appear afterwards.
                QReqHandler.jvUpdateServer(bean("{\"id\":9902,\"ip\":\"127.0.0.9\"}", QJvServer.class));
                fail("an unknown server is not moved");
            } catch (ConsoleIllegalArgumentException e) {
                assertEquals(null, server(9902));
            }
            try {
                // After the refusal, the server must have no events listed.
                QReqHandler.jvDefineEvent(bean("{\"serverId\":9901,\"type\":\"LATENCY\",\"operator\":\"GT\"}",
                        QJvEvent.class));
                fail("an unknown event type is refused");
            } catch (ConsoleIllegalArgumentException e) {
                assertEquals(0, QReqHandler.jvEnumerateEvent(bean("{\"id\":9901}", IdRequest.class)).length);
            }
            try {
                // With Jackson's default numeric Date handling, start 2000 and end 1000 are epoch
                // milliseconds, so the range ends before it starts.
                QReqHandler.jvGetPerfData(bean("{\"id\":9901,\"start\":2000,\"end\":1000}", QSearch.class));
                fail("a range that ends before it starts is refused");
            } catch (ConsoleIllegalArgumentException e) {
                // expected
            }
            try {
                // vmGetPower checks its dates before any registry lookup. It is therefore refused
                // with an illegal argument even though no VM power monitor is bound.
                VmPowerReqHandler.vmGetPower(bean("{\"hostId\":1,\"start\":2000}", VmGetPowerRequest.class));
                fail("a range without end is refused");
            } catch (ConsoleIllegalArgumentException e) {
                // expected
            }
            QReqHandler.jvDelServer(bean("{\"id\":9901}", IdRequest.class));
            assertEquals(null, server(9901));
        } finally {
            agent.close();
        }
    }
}
