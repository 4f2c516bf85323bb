/*
 * Builds a datacenter, room, row, rack and node, then starts LayoutSnapshotManager the way the
 * application does and waits for it to record a new snapshot of the room. After the rack is
 * renamed, the snapshot-based reads must still return the old name and layout while the live
 * DataAccess read returns the new one.
 */
package com.intel.console.server.dcModeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.intel.console.server.bean.dataAccess.EntityMeasurementData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class LayoutSnapshotManagerTest {

    /**
     * Creates the entity and links it under parent when parent is positive; 0 means no parent.
     */
    private static int entity(EntityType type, int parent, Property... props) throws Exception {
        int id = DcmServer.get().addEntity(type, props, true, null);
        if (parent > 0) {
            DcmServer.get().associateEntity(parent, id);
        }
        return id;
    }

    private static int latest(LayoutSnapshotManager manager, int room) throws Exception {
        LayoutSnapshotManager.SnapshotInfo[] all = manager.getAllSnapshots(room);
        // The first listed snapshot is treated as the newest; 0 when the room has none.
        return all.length == 0 ? 0 : all[0].getSnapshotId();
    }

    @Test
    public void aSnapshotKeepsTheLayoutAsItWasWhenSaved() throws Exception {
        TestDatabase.init();
        int room = entity(EntityType.ROOM, entity(EntityType.DATACENTER, 0, new Property(EntityProperty.NAME, "dc")),
                new Property(EntityProperty.NAME, "room"));
        int row = entity(EntityType.ROW, room, new Property(EntityProperty.NAME, "row"),
                new Property(EntityProperty.CUSTOMIZED_INFO, "ORIENTATION:1"));
        int rack = entity(EntityType.RACK, row, new Property(EntityProperty.NAME, "before"),
                new Property(EntityProperty.DIMENSION, "42"), new Property(EntityProperty.PDU_PWR_LIMIT, "5000"));
        int node = entity(EntityType.NODE, rack, new Property(EntityProperty.NAME, "server"));

        LayoutSnapshotManager manager = LayoutSnapshotManager.getInstance();
        int earlier = latest(manager, room); // an earlier run's room of that id
        manager.init(); // as AppContextListener starts it: a snapshot of every room now
        try {
            // Polls up to 50 times at 100 ms, about 5 seconds, until the newest snapshot id
            // changes. close runs in finally so the manager is stopped even if the wait fails.
            for (int wait = 0; wait < 50 && latest(manager, room) == earlier; wait++) {
                Thread.sleep(100);
            }
        } finally {
            manager.close();
        }
        int snapshot = latest(manager, room);
        // A higher id than the earlier newest one shows that this run took the snapshot.
        assertTrue(snapshot > earlier);
        DcmServer.get().setEntityProperties(rack, new Property[] { new Property(EntityProperty.NAME, "after") }, true,
                null);

        assertEquals("before", manager.getRowRackData(snapshot, row)[0].getName());
        // The live read sees the rename that the snapshot read above does not.
        assertEquals("after", DataAccess.getRowRackData(row)[0].getName());
        assertEquals("before", manager.getRoomRackData(snapshot, room, "SPACE_CAPACITY")[0].getName());
        assertEquals(1, manager.getRacksDeviceLocationData(snapshot, new int[] { rack }).length);
        EntityMeasurementData[] devices = manager.getRacksDeviceMeasurementData(snapshot, new int[] { rack })[0]
                .getDevices();
        assertEquals(node, devices[0].getId());
        // The row was created with customized info ORIENTATION:1. getRowReverse is expected to
        // report true both for the snapshot and when given snapshot id 0.
        assertTrue(manager.getRowReverse(snapshot, row));
        assertTrue(manager.getRowReverse(0, row));
    }
}
