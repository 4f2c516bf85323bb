/*
 * Reports a space capacity and the space in use as two doubles. Each has its own setter, so
 * nothing here keeps the space used within capacity; both start at 0.0.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetSpaceCapacityResponse extends BaseBean {

    private static final long serialVersionUID = 2983402607702248299L;
    private double spaceCapacity;
    private double spaceUsed;


    public double getSpaceCapacity() {
        return spaceCapacity;
    }

    public void setSpaceCapacity(double spaceCapacity) {
        this.spaceCapacity = spaceCapacity;
    }

    public double getSpaceUsed() {
        return spaceUsed;
    }

    public void setSpaceUsed(double spaceUsed) {
        this.spaceUsed = spaceUsed;
    }
}
