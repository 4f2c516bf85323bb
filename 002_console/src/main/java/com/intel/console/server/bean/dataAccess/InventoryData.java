/*
 * Summarizes device inventory as two counts plus a detailed information object, using plain
 * setters and getters. Unlike most beans here, it does not extend BaseBean.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.dcm.api.helpers.InventoryInformation;

public class InventoryData {

    /**
     * Nothing in this class enforces that supportedDeviceCount is at most totalDeviceCount; both
     * start at 0 and take any value.
     */
    private int supportedDeviceCount;
    private int totalDeviceCount;
    /**
     * Held by reference, and reads null until setDetails runs.
     */
    private InventoryInformation details;

    public int getSupportedDeviceCount() {
        return supportedDeviceCount;
    }

    public void setSupportedDeviceCount(int supportedDeviceCount) {
        this.supportedDeviceCount = supportedDeviceCount;
    }

    public int getTotalDeviceCount() {
        return totalDeviceCount;
    }

    public void setTotalDeviceCount(int totalDeviceCount) {
        this.totalDeviceCount = totalDeviceCount;
    }

    public InventoryInformation getDetails() {
        return details;
    }

    public void setDetails(InventoryInformation details) {
        this.details = details;
    }
}
