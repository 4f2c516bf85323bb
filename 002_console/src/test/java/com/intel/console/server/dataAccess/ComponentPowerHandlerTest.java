/*
 * Gives a node analog sensor readings named by component, plus a system power reading and a
 * temperature, and records an INS_PWR sample of 200. It checks how ComponentPowerHandler splits
 * the total among CPU, memory, fan, storage and other.
 */
package com.intel.console.server.dataAccess;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

import com.intel.console.server.bean.dataAccess.ComponentPowerData;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;
import com.intel.dcm.intf.plugin.helpers.Property;

import stubs.dcm.DcmServer;

public class ComponentPowerHandlerTest {

    /**
     * Builds one analog sensor reading with a name, value and unit.
     */
    private static GenericSensorData sensor(String name, double reading, String unit) {
        GenericSensorData s = new GenericSensorData();
        s.setSensorName(name);
        s.setAnalog(true);
        s.setSensorReading(reading);
        s.setUnit(unit);
        return s;
    }

    @Test
    public void sumsThePowerSensorsOfEachComponentAndLeavesTheRestAsOther() throws Exception {
        DcmServer s = DcmServer.get();
        int node = s.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "n") }, true, null);
        // CPU1 and CPU2 add to 90. CPU1 Temp, in degrees C, is left out, since counting it would
        // make CPU 150. No storage sensor is given, so storage is 0.
        s.setSensorData(node, null, new GenericSensorData[] { sensor("CPU1 Power", 50, "Watts"),
                sensor("CPU2 Power", 40, "Watts"), sensor("Memory Power", 20, "Watts"), sensor("Fan Power", 10, "Watts"),
                sensor("System Power", 200, "Watts"), sensor("CPU1 Temp", 60, "degrees C") }, null);
        s.addSample(node, QueryType.INS_PWR, new Date(), 200);

        ComponentPowerData data = ComponentPowerHandler.getComponentPowerData(node);
        assertEquals(90, data.getCpuPower(), 0);
        assertEquals(20, data.getMemoryPower(), 0);
        assertEquals(10, data.getFanPower(), 0);
        assertEquals(0, data.getStoragePower(), 0);
        assertEquals(200, data.getTotalPower(), 0);
        // Other is 200 - 90 - 20 - 10 - 0 = 80.
        assertEquals(80, data.getOtherPower(), 0);
    }
}
