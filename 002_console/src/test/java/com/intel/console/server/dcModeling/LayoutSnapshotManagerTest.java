/*
 * Builds a datacenter, room, row and rack chain in the stub server and saves a layout snapshot of
 * the room. It then renames the rack. Snapshot queries must still return the old name, while
 * DataAccess returns the new one. The row's orientation setting is read back through
 * getRowReverse, both for the snapshot and for id 0.
 */
package com.intel.console.server.dcModeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class LayoutSnapshotManagerTest {

    /**
     * Adds an entity with the given properties and, only when parent is positive, associates it
     * under that parent; 0 makes a root. Returns the new id.
     */
    private static int entity(EntityType type, int parent, Property... props) throws Exception {
        int id = DcmServer.get().addEntity(type, props, true, null);
        if (parent > 0) {
            DcmServer.get().associateEntity(parent, id);
        }
        return id;
    }

    @Test
    public void aSnapshotKeepsTheLayoutAsItWasWhenSaved() throws Exception {
        TestDatabase.init();
        // The inner call runs first, so the datacenter exists before the room is attached to it.
        int room = entity(EntityType.ROOM, entity(EntityType.DATACENTER, 0, new Property(EntityProperty.NAME, "dc")),
                new Property(EntityProperty.NAME, "room"));
        // This customized info is the only orientation setting in the layout, and the
        // getRowReverse checks below expect true for this row.
        int row = entity(EntityType.ROW, room, new Property(EntityProperty.NAME, "row"),
                new Property(EntityProperty.CUSTOMIZED_INFO, "ORIENTATION=1"));
        int rack = entity(EntityType.RACK, row, new Property(EntityProperty.NAME, "before"),
                new Property(EntityProperty.DIMENSION, "42"), new Property(EntityProperty.PDU_PWR_LIMIT, "5000"));

        LayoutSnapshotManager manager = LayoutSnapshotManager.getInstance();
        int snapshot = manager.save(room);
        // The saved id must be the first snapshot listed for the room.
        assertEquals(snapshot, manager.getAllSnapshots(room)[0].getSnapshotId());
        // The rename happens after the save, so a differing name proves the snapshot kept its own
        // copy of the rack data.
        DcmServer.get().setEntityProperties(rack, new Property[] { new Property(EntityProperty.NAME, "after") }, true,
                null);

        assertEquals("before", manager.getRowRackData(snapshot, row)[0].getName());
        assertEquals("after", DataAccess.getRowRackData(row)[0].getName());
        assertEquals("before", manager.getRoomRackData(snapshot, room, "SPACE_CAPACITY")[0].getName());
        assertEquals(1, manager.getRacksDeviceLocationData(snapshot, new int[] { rack }).length);
        assertTrue(manager.getRowReverse(snapshot, row));
        // Snapshot id 0 is also expected to report this row as reversed.
        assertTrue(manager.getRowReverse(0, row));
    }
}
