/*
 * Checks that a tenant's client sees only the devices and events the tenant owns. It logs in a
 * fresh tenant and reads that tenant's user id from T_User. It then adds two nodes through the
 * DcmServer stub, each with an owner id in CUSTOMIZED_INFO and one critical fault event. Finally
 * it lists devices through TenantDcModelServlet and each node's events through TenantEventServlet,
 * and expects to see only the tenant's own node and its fault.
 */
package com.intel.console.tenantServer.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.servlet.ServletJobs;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import stubs.dcm.DcmServer;

/* a tenant's devices and events, as a tenant's client asks for them */
public class TenantOwnershipTest {

    /**
     * Adds a server node whose CUSTOMIZED_INFO pairs the key ownerid with the given owner, then a
     * CRITICAL DEVICE_COMPONENT_FAULT event described as "<name> fault" for the new id. Passing
     * force as true skips the stub's credential check. With no registered device at an address,
     * the stub keeps the properties as given.
     */
    private static int node(String name, int owner) throws Exception {
        DcmServer s = DcmServer.get();
        int id = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, name),
                new Property(EntityProperty.DEVICE_TYPE, "Server"),
                new Property(EntityProperty.CUSTOMIZED_INFO, "ownerid\u2800" + owner) }, true, null);
        DatabaseAccess.getInstance().addEvent(EventData.valueOf(new Date(), name + " fault", id, SeverityLevel.CRITICAL,
                "DEVICE_COMPONENT_FAULT", false));
        return id;
    }

    /**
     * Returns every description value found anywhere under responseObj of an enumerateEventData
     * call for the entity, so a fault text is found however the events are nested.
     */
    private static List<String> events(HttpSession tenant, int entityId) throws Exception {
        return ServletJobs.run(new TenantEventServlet(), tenant, "enumerateEventData", "{\"id\":" + entityId + "}")
                .path("responseObj").findValuesAsText("description");
    }

    @Test
    public void aTenantSeesNoDeviceOrEventOfATenantWhoseIdStartsWithItsOwn() throws Exception {
        TestDatabase.init();
        // nanoTime keeps the tenant name, and the node names and fault texts built from it,
        // distinct from earlier runs against the same database.
        String name = "tenant_" + System.nanoTime();
        HttpSession tenant = ServletJobs.login(name, 4);
        int owner;
        try (Connection conn = ConnectionProvider.getConnection();
                PreparedStatement query = conn.prepareStatement("SELECT id FROM \"T_User\" WHERE name = ?")) {
            query.setString(1, name);
            ResultSet res = query.executeQuery();
            // Relies on login having created the T_User row; with no row, getInt throws instead of
            // giving an id.
            res.next();
            owner = res.getInt(1);
        }
        int own = node(name + "_own", owner);
        // Times ten plus one gives an id that begins with the tenant's digits (owner 7 gives 71),
        // so an ownership check that compared ids as text prefixes would hand this node to the
        // tenant.
        int other = node(name + "_other", owner * 10 + 1);
        DcModel.setDeviceListDirty();

        String listed = "";
        // Asks for page 0 with 1000 rows per page, so both test nodes come back in one response
        // among the other devices the database holds.
        for (JsonNode device : ServletJobs.run(new TenantDcModelServlet(), tenant, "getDeviceList",
                "{},\"criteriaObj\":{\"paginationObj\":{\"currentPage\":0,\"rowCountPerPage\":1000}}")
                .path("responseObj")) {
            int id = device.path("deviceId").asInt();
            // Only the two test nodes add text, so other devices do not affect the result; a
            // result of "own " alone means the foreign node was filtered out.
            listed += id == own ? "own " : id == other ? "other " : "";
        }
        assertEquals("own ", listed);
        assertTrue(events(tenant, own).contains(name + "_own fault"));
        assertFalse(events(tenant, other).contains(name + "_other fault"));
    }
}
