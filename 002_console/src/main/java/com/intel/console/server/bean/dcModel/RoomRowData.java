package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Holds a row id and an orientation as plain ints, both 0 by default; orientation accepts any int,
 * since no range is checked here.
 */
public class RoomRowData extends BaseBean {

    private static final long serialVersionUID = 4159205819258953722L;

    private int id;
    private int orientation;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
