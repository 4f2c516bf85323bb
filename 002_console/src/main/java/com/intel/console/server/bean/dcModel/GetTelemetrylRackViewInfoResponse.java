/*
 * Describes one rack view: an id, a space value, a maximum airflow value and the rack's devices as
 * TelemetryRackDeviceInfo entries. All values are stored as given, nothing checks that the devices
 * fit within space or respect maxAirflow, and the ints default to 0.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GetTelemetrylRackViewInfoResponse extends BaseBean {

    private static final long serialVersionUID = -1101557926854583228L;

    private int space;
    private TelemetryRackDeviceInfo[] devices;
    private int id;
    private int maxAirflow;

    public int getSpace() {
        return space;
    }

    public TelemetryRackDeviceInfo[] getDevices() {
        return devices;
    }

    public void setDevices(TelemetryRackDeviceInfo[] devices) {
        this.devices = devices;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMaxAirflow() {
        return maxAirflow;
    }

    public void setMaxAirflow(int maxAirflow) {
        this.maxAirflow = maxAirflow;
    }

    public void setSpace(int space) {
        this.space = space;
    }
}
