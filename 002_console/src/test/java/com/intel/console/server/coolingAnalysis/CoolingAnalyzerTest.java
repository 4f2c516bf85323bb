/*
 * Builds a datacenter, room and rack holding two nodes in the DcmServer stub, with two minutely
 * inlet samples each. It checks CoolingAnalyzer's per-minute summary of the room against a
 * criterion of 25. It also checks the device list for a fixed end time and a 60-second period at
 * two thresholds.
 */
package com.intel.console.server.coolingAnalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

import com.intel.console.server.bean.coolingAnalysis.AnalysisDeviceData;
import com.intel.console.server.bean.coolingAnalysis.GetCoolingAnalysisResponse;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class CoolingAnalyzerTest {

    /**
     * Adds a named entity and links it under the parent only when parent is above 0, so 0 makes a
     * top-level entity.
     */
    private static int entity(EntityType type, String name, int parent) throws Exception {
        int id = DcmServer.get().addEntity(type, new Property[] { new Property(EntityProperty.NAME, name) }, true, null);
        if (parent > 0) {
            DcmServer.get().associateEntity(parent, id);
        }
        return id;
    }

    @Test
    public void countsAndListsTheServersAboveTheCriterion() throws Exception {
        DcmServer s = DcmServer.get();
        int room = entity(EntityType.ROOM, "room", entity(EntityType.DATACENTER, "dc", 0));
        int rack = entity(EntityType.RACK, "rack", room);
        int cool = entity(EntityType.NODE, "cool", rack);
        int hot = entity(EntityType.NODE, "hot", rack);
        // Floors the current time to the minute, then goes back five minutes; samples fall at t
        // and t + 60000.
        long t = new Date().getTime() / 60000 * 60000 - 5 * 60000;
        for (int i = 0; i < 2; i++) {
            s.addSample(cool, QueryType.AVG_INLET_TEMP, new Date(t + i * 60000), 20 + i);
            s.addSample(hot, QueryType.AVG_INLET_TEMP, new Date(t + i * 60000), 30 + i);
        }

        GetCoolingAnalysisResponse analysis = new CoolingAnalyzer(room, 25).getCoolingAnalysis();
        assertEquals(60, analysis.getPeriod());
        // each sample stands for the minute that ends a minute after it
        assertArrayEquals(new long[] { t + 60000, t + 120000 }, analysis.getTimes());
        // Against 25, cool reads 20 and 21 and hot reads 30 and 31. So one of the two servers is
        // over in each minute, and the maximum inlet temperatures are 30 and 31.
        assertArrayEquals(new int[] { 1, 1 }, analysis.getOverCriterionCounts());
        assertArrayEquals(new int[] { 2, 2 }, analysis.getServerCounts());
        assertArrayEquals(new int[] { 30, 31 }, analysis.getMaxInletTemps());

        // For the minute ending at t + 120000 the readings are cool 21 and hot 31. A threshold of
        // 20.5 therefore lists both servers, and 25 lists only hot.
        AnalysisDeviceData[] devices = new CoolingAnalyzer(room, t + 120000, 60).getAnalysisDeviceList(20.5);
        assertEquals(2, devices.length);
        devices = new CoolingAnalyzer(room, t + 120000, 60).getAnalysisDeviceList(25);
        assertEquals(1, devices.length);
        assertEquals(hot, devices[0].getEntityId());
        assertEquals(31, devices[0].getInletTemp());
        // After removeEntityIdFromName the name equals the one the entity was created with.
        assertEquals("hot", CoolingAnalyzer.removeEntityIdFromName(devices)[0].getName());
    }
}
