/*
 * Feeds component health for one stub node to NodeSensorHealthMonitorManager.monitor and reads the
 * recorded fault history back through ServerComponentFaults. A CRITICAL component must give one
 * history entry even when monitor runs twice on unchanged data. Its later NORMAL state must add a
 * second entry. A component that stays NORMAL throughout adds nothing.
 */
package com.intel.console.server.dcModeling;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class NodeSensorHealthMonitorManagerTest {

    /**
     * Formats each history record as "component:description" in the order the lookup returns them,
     * so the whole list can be compared as one string.
     */
    private static List<String> history(int node) throws Exception {
        List<String> ret = new ArrayList<String>();
        for (ServerComponentFaultHistoryData d : ServerComponentFaults.getServerComponentFaultsHistoryById(node)) {
            ret.add(d.getComponentName() + ":" + d.getDesc());
        }
        return ret;
    }

    @Test
    public void recordsAFaultOnceAndItsReturnToNormal() throws Exception {
        TestDatabase.init();
        DcmServer s = DcmServer.get();
        int node = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "health") }, true,
                null);
        // Clears rows already stored for this entity id in the shared database, so the exact list
        // comparisons below hold.
        try (Connection c = ConnectionProvider.getConnection(); Statement st = c.createStatement()) {
            st.execute("delete from \"T_Component_Fault_History\" where \"entityId\" = " + node);
        }
        s.setHealth(new HealthData(node, new Date(), new HealthRawData[] {
                new HealthRawData("Fan 1", "CRITICAL", "fan stopped"), new HealthRawData("CPU", "NORMAL", "") }));
        NodeSensorHealthMonitorManager.getInstance().monitor();
        // The second run sees the same CRITICAL state and must not add a duplicate entry.
        NodeSensorHealthMonitorManager.getInstance().monitor();
        assertEquals("[Fan 1:fan stopped]", history(node).toString());

        // The raw description for Fan 1 is now empty, yet the expected new entry carries "NORMAL"
        // as its description.
        s.setHealth(new HealthData(node, new Date(), new HealthRawData[] {
                new HealthRawData("Fan 1", "NORMAL", ""), new HealthRawData("CPU", "NORMAL", "") }));
        NodeSensorHealthMonitorManager.getInstance().monitor();
        // The expected order is the original fault first, then its return to normal.
        assertEquals("[Fan 1:fan stopped, Fan 1:NORMAL]", history(node).toString());
    }
}
