/*
 * Gives one stub node SMART data for an SSD and an HDD, runs SmartMonitorManager.collect, and
 * checks the lists derived from that round. The SSD should get a life entry with life left and
 * remaining days, and an unhealthy entry for its one attribute that is below threshold. The HDD
 * should appear only in the per-disk details, as healthy. The manager's lists cover every node, so
 * each check filters by this node's id. deleteDisks must then remove the node from both the life
 * list and the details.
 */
package com.intel.console.server.dcModeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import com.intel.console.server.bean.dcModel.SSDDetailData;
import com.intel.console.server.bean.dcModel.SSDLifeData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.SmartAttribute;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class SmartMonitorManagerTest {

    /**
     * Builds one attribute from its id, name, current value, raw value and threshold.
     */
    private static SmartAttribute attribute(int id, String name, long value, long raw, long threshold) {
        SmartAttribute a = new SmartAttribute();
        a.setId(id);
        a.setName(name);
        a.setValue(value);
        a.setRaw(raw);
        a.setThreshold(threshold);
        return a;
    }

    @Test
    public void storesEachRoundAndComputesTheSsdListsFromIt() throws Exception {
        TestDatabase.init();
        DcmServer s = DcmServer.get();
        int node = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "smart") }, true,
                null);
        // Removes attribute and disk rows for this entity id left in the shared database, so the
        // counts below start from nothing.
        try (Connection c = ConnectionProvider.getConnection(); Statement st = c.createStatement()) {
            st.execute("delete from \"T_Smart_Attribute\" where entity_id = " + node);
            st.execute("delete from \"T_Disk\" where entity_id = " + node);
        }
        // Attribute 233 at 80 is expected as the life left. The raw 8760 power-on hours feed the
        // remaining days. Program Fail Count at 5 against a threshold of 10 is the one expected
        // unhealthy attribute.
        RealTimeSmartData ssd = new RealTimeSmartData("SSD-1", new SmartAttribute[] {
                attribute(233, "Media Wearout Indicator", 80, 0, 0), attribute(9, "Power-On Hours", 100, 8760, 0),
                attribute(171, "Program Fail Count", 5, 3, 10) });
        // Power-on hours are this disk's only attribute, and it is expected in neither the SSD
        // life list nor the unhealthy list.
        RealTimeSmartData hdd = new RealTimeSmartData("HDD-1",
                new SmartAttribute[] { attribute(9, "Power-On Hours", 100, 100, 0) });
        s.setSmartData(node, new RealTimeSmartData[] { ssd, hdd });
        // Before any collect there is no latest data for the node, so null is expected.
        assertNull(SmartMonitorManager.getInstance().getLatestSmartData(node));

        SmartMonitorManager.getInstance().collect();

        int lives = 0;
        for (SSDLifeData life : SmartMonitorManager.getInstance().getLatestSSDLifeList()) {
            if (life.getEntityId() == node) {
                lives++;
                assertEquals("SSD-1", life.getSerialNumber());
                assertEquals(80, life.getLifeLeft());
                // 8760 hours wore 20%: the 80% left lasts 4 x 8760 hours
                assertEquals(Long.valueOf(1460), life.getRemainingDays());
            }
        }
        // Exactly one life entry: the HDD adds none.
        assertEquals(1, lives);
        int unhealthy = 0;
        for (UnhealthySSDData d : SmartMonitorManager.getInstance().getLatestUnhealthySmartData()) {
            if (d.getEntityId() == node) {
                unhealthy++;
                assertEquals("Program Fail Count", d.getAttribute());
            }
        }
        // Only Program Fail Count is flagged; the node's other attributes all have a threshold of
        // 0.
        assertEquals(1, unhealthy);
        SSDDetailData[] disks = SmartMonitorManager.getInstance().getLatestSSDData(node);
        assertEquals(2, disks.length);
        for (SSDDetailData disk : disks) {
            // Each disk is healthy exactly when it is the HDD, so the SSD must be unhealthy
            // because of its failing attribute.
            assertEquals(disk.getDisk().getSerialNumber().equals("HDD-1"), disk.isHealthy());
        }

        SmartMonitorManager.getInstance().deleteDisks(new int[] { node });
        for (SSDLifeData life : SmartMonitorManager.getInstance().getLatestSSDLifeList()) {
            assertFalse(life.getEntityId() == node);
        }
        // After deletion the details come back as an empty array, not null.
        assertTrue(SmartMonitorManager.getInstance().getLatestSSDData(node).length == 0);
    }
}
