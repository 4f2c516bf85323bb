package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Groups rack changes into added, deleted and updated arrays of RackPositionData. updated has a
 * getter but no setter, so through these accessors it stays null while the other two can be set.
 */
public class RoomRackPositionChangeData extends BaseBean {

    private static final long serialVersionUID = 1581400157289357525L;

    private RackPositionData[] added;
    private RackPositionData[] deleted;
    private RackPositionData[] updated;

    public RackPositionData[] getAdded() {
        return added;
    }

    public void setAdded(RackPositionData[] added) {
        this.added = added;
    }

    public RackPositionData[] getDeleted() {
        return deleted;
    }

    public void setDeleted(RackPositionData[] deleted) {
        this.deleted = deleted;
    }

    public RackPositionData[] getUpdated() {
        return updated;
    }
}
