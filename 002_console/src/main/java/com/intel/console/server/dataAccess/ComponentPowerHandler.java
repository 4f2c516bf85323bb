/*
 * Splits a server's power among CPU, memory, fan and storage by summing its real-time sensor
 * readings in watts, grouped by words in each sensor's name. Whatever is left of the server's
 * latest instant power reading, if there is one, is reported as other power, with that reading's
 * time.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.dataAccess.ComponentPowerData;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;

/**
 * The power of a server's components, from its real-time power sensors (readings in watts), with
 * the rest of the server's latest power as "other".
 */
public class ComponentPowerHandler {

    public static ComponentPowerData getComponentPowerData(int entityId) throws ConsoleStubException {
        ComponentPowerData ret = new ComponentPowerData();
        ret.setEntityId(entityId);
        double components = 0;
        for (GenericSensorData sensor : DcmStub.getRealTimeSensorData(entityId)) {
            // Only analog, available readings whose unit starts with "watt", in any letter case,
            // are counted. So "Watts" passes, and temperature or discrete sensors are skipped.
            if (!sensor.isAnalog() || sensor.isStateUnavailable() || sensor.getUnit() == null
                    || !sensor.getUnit().toLowerCase().startsWith("watt")) {
                continue;
            }
            String name = sensor.getSensorName().toLowerCase();
            double watts = sensor.getSensorReading();
            // The name tests run in this order, so a name that matches more than one, such as "CPU
            // Mem", is added to CPU only.
            if (name.contains("cpu") || name.contains("proc")) {
                ret.setCpuPower(ret.getCpuPower() + watts);
            } else if (name.contains("mem") || name.contains("dimm")) {
                ret.setMemoryPower(ret.getMemoryPower() + watts);
            } else if (name.contains("fan")) {
                ret.setFanPower(ret.getFanPower() + watts);
            } else if (name.contains("disk") || name.contains("hdd") || name.contains("ssd")
                    || name.contains("storage")) {
                ret.setStoragePower(ret.getStoragePower() + watts);
            } else {
                // the server's own power sensor is not a component
                continue;
            }
            // Only readings placed in a component group reach this sum, so the server's own total
            // sensor is not counted twice.
            components += watts;
        }
        RawPtData total = DcmStub.getLatestQueryData(entityId, QueryType.INS_PWR);
        if (total != null && total.getTime() != null) {
            ret.setTotalPower(total.getValue());
            // Other power is floored at zero: with a total of 300 W and components of 220 W it is
            // 80 W, and with components of 320 W it is 0.
            ret.setOtherPower(Math.max(0, total.getValue() - components));
            ret.setTime(total.getTime());
        } else {
            // Without a timed total reading, the total is the component sum, and neither other
            // power nor time is set here.
            ret.setTotalPower(components);
        }
        return ret;
    }
}
