/*
 * Groups the measurement entries of one rack into two separate arrays, devices and blades, keyed
 * by rackId and fixed at construction.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class RackDeviceMeasurementData extends BaseBean {

    private static final long serialVersionUID = 6640099556666043L;
    private int rackId;
    private EntityMeasurementData[] devices;
    private EntityMeasurementData[] blades;

    public RackDeviceMeasurementData(int rackId, EntityMeasurementData[] devices, EntityMeasurementData[] blades) {
        this.rackId = rackId;
        // Both arrays are kept by reference and returned as is; either one is null if the caller
        // passed null.
        this.devices = devices;
        this.blades = blades;
    }


    public int getRackId() {
        return rackId;
    }

    public EntityMeasurementData[] getDevices() {
        return devices;
    }

    public EntityMeasurementData[] getBlades() {
        return blades;
    }
}
