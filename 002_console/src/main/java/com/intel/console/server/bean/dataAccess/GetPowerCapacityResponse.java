/*
 * Reports a power capacity and the power in use as two long values. Each has its own setter, and
 * nothing here checks that the power used stays within capacity.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetPowerCapacityResponse extends BaseBean {

    private static final long serialVersionUID = 4203283429627810887L;
    private long powerCapacity;
    private long powerUsed;


    public long getPowerCapacity() {
        return powerCapacity;
    }

    public void setPowerCapacity(long powerCapacity) {
        this.powerCapacity = powerCapacity;
    }

    public long getPowerUsed() {
        return powerUsed;
    }

    public void setPowerUsed(long powerUsed) {
        this.powerUsed = powerUsed;
    }
}
