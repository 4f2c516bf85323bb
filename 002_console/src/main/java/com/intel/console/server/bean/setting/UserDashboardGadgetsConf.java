/*
 * Groups a user's dashboard gadget ids, a target data center id and a list of data centers, each
 * set and read through plain accessors.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class UserDashboardGadgetsConf extends BaseBean {

    private static final long serialVersionUID = -3851528315461538641L;

    private int[] gadgets;
    /**
     * Nothing here checks that this id matches an entry of datacenters.
     */
    private int targetDatacenterId;
    private DatacenterInfo[] datacenters;

    public int[] getGadgets() {
        return gadgets;
    }

    /**
     * Keeps the given array itself; null and duplicate ids are stored as given.
     */
    public void setGadgets(int[] gadgets) {
        this.gadgets = gadgets;
    }

    public int getTargetDatacenterId() {
        return targetDatacenterId;
    }

    public void setTargetDatacenterId(int targetDatacenterId) {
        this.targetDatacenterId = targetDatacenterId;
    }

    public DatacenterInfo[] getDatacenters() {
        return datacenters;
    }

    public void setDatacenters(DatacenterInfo[] datacenters) {
        this.datacenters = datacenters;
    }
}
