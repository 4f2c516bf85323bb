/*
 * Describes one room by entity id, name and path, together with a maximum temperature value. There
 * are no constructor arguments, so each field stays at its default (0 or null) until its setter is
 * called.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class RoomInletTempData extends BaseBean {

    private static final long serialVersionUID = 2538725443511726895L;
    /**
     * Held as a long, so a fractional reading needs an explicit conversion before it is passed to
     * setMaxTempValue.
     */
    private long maxTempValue;
    private int roomEntityId;
    private String roomName;
    /**
     * Stored and returned by reference, with no copy.
     */
    private Integer[] entityPath;
    private String pathString;


    public long getMaxTempValue() {
        return maxTempValue;
    }

    public void setMaxTempValue(long maxTempValue) {
        this.maxTempValue = maxTempValue;
    }

    public int getRoomEntityId() {
        return roomEntityId;
    }

    public void setRoomEntityId(int roomEntityId) {
        this.roomEntityId = roomEntityId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(Integer[] entityPath) {
        this.entityPath = entityPath;
    }

    public String getPathString() {
        return pathString;
    }

    public void setPathString(String pathString) {
        this.pathString = pathString;
    }
}
