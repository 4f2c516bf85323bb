/*
 * Lists, for one PDU id, the devices as IdName entries and the outlet assignments as
 * DeviceOnOutlet pairs. The two arrays are held separately, so nothing in this class keeps their
 * lengths or ids matching. Each array is stored and returned as the same reference.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DevicesOnPDU extends BaseBean {

    private static final long serialVersionUID = 3643437819766647681L;

    private IdName[] devices;
    private DeviceOnOutlet[] outlet;
    private int pduId;

    public IdName[] getDevices() {
        return devices;
    }

    public void setDevices(IdName[] devices) {
        this.devices = devices;
    }

    public DeviceOnOutlet[] getOutlet() {
        return outlet;
    }

    public void setOutlet(DeviceOnOutlet[] outlet) {
        this.outlet = outlet;
    }

    public int getPduId() {
        return pduId;
    }

    public void setPduId(int pduId) {
        this.pduId = pduId;
    }
}
