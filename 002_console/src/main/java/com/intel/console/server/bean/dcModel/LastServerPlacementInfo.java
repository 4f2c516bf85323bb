package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Holds a data center as an IdName and rooms as an IdName array; both are stored and returned by
 * reference without checks.
 */
public class LastServerPlacementInfo extends BaseBean {

    private static final long serialVersionUID = 4388328519977068491L;

    private IdName dc;
    private IdName[] rooms;

    public IdName getDc() {
        return dc;
    }

    public void setDc(IdName dc) {
        this.dc = dc;
    }

    public IdName[] getRooms() {
        return rooms;
    }

    public void setRooms(IdName[] rooms) {
        this.rooms = rooms;
    }
}
