/*
 * Returns a device hierarchy as two flat arrays, devices as DevicevGatewayItem entries and groups
 * as TreeItem entries, plus a node limit and a flag for exceeding it. The flag and the limit are
 * separate fields set independently, and nothing here compares the array sizes with nodeLimit.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DeviceTree extends BaseBean {

    private static final long serialVersionUID = 4279562739031368510L;

    private DevicevGatewayItem[] devices;
    private boolean exceedNodeLimit;
    private TreeItem[] groups;
    private int nodeLimit;

    public DevicevGatewayItem[] getDevices() {
        return devices;
    }

    public void setDevices(DevicevGatewayItem[] devices) {
        this.devices = devices;
    }

    public boolean isExceedNodeLimit() {
        return exceedNodeLimit;
    }

    public void setExceedNodeLimit(boolean exceedNodeLimit) {
        this.exceedNodeLimit = exceedNodeLimit;
    }

    public TreeItem[] getGroups() {
        return groups;
    }

    public void setGroups(TreeItem[] groups) {
        this.groups = groups;
    }

    public int getNodeLimit() {
        return nodeLimit;
    }

    public void setNodeLimit(int nodeLimit) {
        this.nodeLimit = nodeLimit;
    }
}
