/*
 * Adds stub nodes with a device model and firmware version, calls
 * FirmwareAnalysis.GetAnomalyVersion, and keeps the entries for one model as "version x count".
 * FA-1 has 4 nodes over 2 versions, an average of 2, and only 1.0 with 1 node is expected. FA-2
 * has 3.0 and 3.1 on one node each, an average of 1, and neither is expected.
 */
package com.intel.console.server.firmwareAnalysis;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.coolingAnalysis.VersionInfo;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class FirmwareAnomalyTest {

    /**
     * The name is model plus version, so the three FA-1 2.0 nodes share a name; only model and
     * version matter to the results.
     */
    private static void node(String model, String version) throws Exception {
        DcmServer.get().addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, model + version),
                new Property(EntityProperty.DEVICE_MODEL, model), new Property(EntityProperty.FIRMWARE_VERSION, version) },
                true, null);
    }

    private static List<String> anomalies(String model) throws Exception {
        List<String> ret = new ArrayList<String>();
        for (VersionInfo v : FirmwareAnalysis.GetAnomalyVersion(null, new CriteriaDescriptor(), -1).getVersionInfo()) {
            if (v.getModel().equals(model)) {
                ret.add(v.getVersion() + "x" + v.getCount());
            }
        }
        return ret;
    }

    @Test
    public void versionsFewerServersRunThanTheModelsAverageAreAnomalies() throws Exception {
        for (int i = 0; i < 3; i++) {
            node("FA-1", "2.0");
        }
        node("FA-1", "1.0");
        node("FA-2", "3.0");
        node("FA-2", "3.1");
        assertEquals("[1.0x1]", anomalies("FA-1").toString());
        assertEquals("[]", anomalies("FA-2").toString());
    }
}
