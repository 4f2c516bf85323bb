/*
 * Pairs a device id with an outlet number and is the element type of the DevicesOnPDU outlet
 * array. Both fields are primitive ints, so unset values read as 0.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DeviceOnOutlet extends BaseBean {

    private static final long serialVersionUID = -2746408080512149981L;

    private int deviceId;
    private int outlet;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getOutlet() {
        return outlet;
    }

    public void setOutlet(int outlet) {
        this.outlet = outlet;
    }
}
