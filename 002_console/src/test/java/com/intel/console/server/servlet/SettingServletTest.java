/*
 * Tests SettingServlet ops as one administrator, logged in once for the class, with names prefixed
 * per run. The tenant test creates a tenant user, gives it a device through DcModelServlet, and
 * checks that removing the user also removes the device from DcmStub. The dashboard and portal
 * test saves a component order and reads it back. It then turns portal mode on to add an instance,
 * have a duplicate refused and delete the instance, and turns portal mode off at the end.
 */
package com.intel.console.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SettingServlet's user accounts, dashboards and portal instances, run by its doJob as a client
 * sends them (behind the licence check).
 */
public class SettingServletTest {

    private static final String RUN = "st" + System.nanoTime();

    /**
     * Session that every run call here goes through; set once in setUp.
     */
    private static HttpSession admin;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.init();
        admin = ServletJobs.login(RUN + "_admin", 0);
    }

    private static JsonNode run(BaseServlet servlet, String op, String requestObj) throws Exception {
        return ServletJobs.run(servlet, admin, op, requestObj).path("responseObj");
    }

    /**
     * Finds a user by name in the getUsers list; returns -1 when none has that name.
     */
    private static int userId(String name) throws Exception {
        for (JsonNode user : run(new SettingServlet(), "getUsers", null)) {
            if (name.equals(user.path("name").asText())) {
                return user.path("id").asInt();
            }
        }
        return -1;
    }

    @Test
    public void tenantUserIsRemovedWithTheDevicesItOwns() throws Exception {
        String tenant = RUN + "_tenant";
        run(new SettingServlet(), "createUser", "{\"name\":\"" + tenant + "\",\"type\":4,\"pwd\":\"Tenant#pw1\"}");
        int tenantId = userId(tenant);
        // The device's tenant owner is the user just created, found by name because createUser's
        // answer is not read.
        int device = run(new DcModelServlet(), "addDevice", "{\"name\":\"" + tenant + "_srv\",\"ip\":\"127.0.0.1\","
                + "\"type\":\"Unmanaged server\",\"hasTenantOwner\":true,\"tenantOwnerId\":" + tenantId + "}")
                .path("id").asInt();

        run(new SettingServlet(), "removeUser", "{\"id\":" + tenantId + "}");
        assertEquals(-1, userId(tenant));
        try {
            // Once the tenant is removed, reading its device must throw the stub's exception with
            // this error code.
            DcmStub.getEntityProperties(device);
            fail("the tenant's device is removed with it");
        } catch (ConsoleStubException e) {
            assertEquals(-1912471551, e.getErrorCode());
        }
    }

    @Test
    public void dashboardsListTheSavedComponentsAndInstancesKeepTheirUrls() throws Exception {
        // Orders 1 to 3 hold components 5, 8 and 6, and the listing must return the ids in that
        // order.
        run(new SettingServlet(), "saveDashboardConfigurations", "{\"type\":0,\"datas\":[{\"order\":1,\"id\":5},"
                + "{\"order\":2,\"id\":8},{\"order\":3,\"id\":6}]}");
        JsonNode components = run(new SettingServlet(), "getDashboardConfigurations", "{\"id\":0}").path("components");
        assertEquals("[5, 8, 6]", components.findValuesAsText("id").toString());
        assertEquals("Weight capacity", components.get(0).path("name").asText());

        run(new SettingServlet(), "setPortalConfig", "{\"isPortal\":1,\"portalName\":\"" + RUN + "\"}");
        try {
            String url = "https://" + RUN + ".example/console";
            run(new SettingServlet(), "addInstance", "{\"name\":\"" + RUN + "_a\",\"url\":\"" + url + "\"}");
            try {
                // run calls doJob directly, so the refusal reaches the test as the exception doJob
                // throws, carrying this error code.
                run(new SettingServlet(), "addInstance", "{\"name\":\"" + RUN + "_b\",\"url\":\"" + url + "\"}");
                fail("a second instance with the same URL is refused");
            } catch (ConsoleIllegalArgumentException e) {
                assertEquals(-1911750639, e.getErrorCode());
            }
            JsonNode instance = null;
            for (JsonNode one : run(new SettingServlet(), "getInstances", null)) {
                // Keeps the last instance with this URL. After the refused duplicate, only the
                // first should be stored.
                instance = url.equals(one.path("url").asText()) ? one : instance;
            }
            assertEquals(RUN + "_a", instance.path("name").asText());
            run(new SettingServlet(), "deleteInstance", "{\"id\":" + instance.path("id").asInt() + "}");
        } finally {
            // Portal mode is turned off even when an assert fails, so later tests start without
            // it.
            run(new SettingServlet(), "setPortalConfig", "{\"isPortal\":0,\"portalName\":\"\"}");
        }
    }
}
