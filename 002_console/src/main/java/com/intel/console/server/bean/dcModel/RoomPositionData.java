package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Describes the layout state of one room: its id, the racks placed in it as RackPositionData, its
 * rows as RoomRowData, and the last view center x and y and zoom level. All fields go through
 * plain accessors, and the arrays are kept by reference and may be null.
 */
public class RoomPositionData extends BaseBean {

    private static final long serialVersionUID = 578049841299896963L;

    private RackPositionData[] racks;
    private double latestViewCenterX;
    private double latestViewCenterY;
    /**
     * latestViewZoom is a double with no bounds, so zero or negative values are stored as given.
     */
    private double latestViewZoom;
    private int roomId;
    private RoomRowData[] rows;

    public RackPositionData[] getRacks() {
        return racks;
    }

    public void setRacks(RackPositionData[] racks) {
        this.racks = racks;
    }

    public double getLatestViewCenterX() {
        return latestViewCenterX;
    }

    public void setLatestViewCenterX(double latestViewCenterX) {
        this.latestViewCenterX = latestViewCenterX;
    }

    public double getLatestViewCenterY() {
        return latestViewCenterY;
    }

    public void setLatestViewCenterY(double latestViewCenterY) {
        this.latestViewCenterY = latestViewCenterY;
    }

    public double getLatestViewZoom() {
        return latestViewZoom;
    }

    public void setLatestViewZoom(double latestViewZoom) {
        this.latestViewZoom = latestViewZoom;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public RoomRowData[] getRows() {
        return rows;
    }

    public void setRows(RoomRowData[] rows) {
        this.rows = rows;
    }
}
