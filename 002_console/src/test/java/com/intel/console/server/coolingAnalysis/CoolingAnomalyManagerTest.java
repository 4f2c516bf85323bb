/*
 * Seeds a room with two nodes and eight minutes of samples, from 10 down to 3 minutes ago. It
 * rebuilds the cooling anomaly model and checks each node's learned inlet range and
 * outlet-minus-inlet range. It then adds a reading in the last full minute above one node's range
 * and checks that this node is the only anomaly until it is acknowledged.
 */
package com.intel.console.server.coolingAnalysis;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class CoolingAnomalyManagerTest {

    private static int entity(EntityType type, int parent) throws Exception {
        int id = DcmServer.get().addEntity(type, new Property[] { new Property(EntityProperty.NAME, "e") }, true, null);
        if (parent > 0) {
            DcmServer.get().associateEntity(parent, id);
        }
        return id;
    }

    /**
     * Renders each model as "id:tmin-tmax/dtmin-dtmax" and sorts the list, so the assertion does
     * not depend on the order the manager returns.
     */
    private static List<String> models(int room) throws Exception {
        List<String> ret = new ArrayList<String>();
        for (CoolingAnomalyStatusData m : CoolingAnomalyManager.GetCoolingAnomalyModelStatus(new CriteriaDescriptor(),
                room)) {
            ret.add(m.getEntityId() + ":" + m.getTmin() + "-" + m.getTmax() + "/" + m.getDtmin() + "-" + m.getDtmax());
        }
        Collections.sort(ret);
        return ret;
    }

    private static List<Integer> anomalies(int room) throws Exception {
        List<Integer> ret = new ArrayList<Integer>();
        for (ServerPtData d : CoolingAnomalyManager.GetCoolingAnomalyStatus(new CriteriaDescriptor(), room)) {
            ret.add(d.getEntityId());
        }
        return ret;
    }

    @Test
    public void aServerAboveItsModelsRangeHasAnAnomalyUntilAcknowledged() throws Exception {
        TestDatabase.init();
        DcmServer s = DcmServer.get();
        int room = entity(EntityType.ROOM, entity(EntityType.DATACENTER, 0));
        int warming = entity(EntityType.NODE, room);
        int steady = entity(EntityType.NODE, room);
        long now = new Date().getTime() / 60000 * 60000;
        // For k from 3 to 10, k % 3 gives 0,1,2,0,1,2,0,1. So warming's inlet spans 20 to 22 and
        // its outlet is always 10 higher, giving a delta range of 10 to 10. Steady alternates 24
        // and 25 and has no outlet samples, so its delta bounds stay null.
        for (int k = 3; k <= 10; k++) {
            Date t = new Date(now - k * 60000);
            s.addSample(warming, QueryType.AVG_INLET_TEMP, t, 20 + k % 3);
            s.addSample(warming, QueryType.AVG_OUTLET_TEMP, t, 30 + k % 3);
            s.addSample(steady, QueryType.AVG_INLET_TEMP, t, 24 + k % 2);
        }
        CoolingAnomalyManager.rebuildCoolingAnomalyModel(room);
        List<String> expected = new ArrayList<String>();
        expected.add(warming + ":20-22/10-10");
        expected.add(steady + ":24-25/null-null");
        Collections.sort(expected);
        assertEquals(expected, models(room));

        // the last full minute: the warming server is above its range, the steady one is not
        s.addSample(warming, QueryType.AVG_INLET_TEMP, new Date(now - 60000), 27);
        s.addSample(warming, QueryType.AVG_OUTLET_TEMP, new Date(now - 60000), 37);
        s.addSample(steady, QueryType.AVG_INLET_TEMP, new Date(now - 60000), 25);
        assertEquals("[" + warming + "]", anomalies(room).toString());

        // After acknowledging, the anomaly is gone and only one model remains listed, so warming's
        // model no longer appears.
        CoolingAnomalyManager.acknowledgeCoolingAnomaly(warming);
        assertEquals("[]", anomalies(room).toString());
        assertEquals(1, models(room).size());
    }
}
