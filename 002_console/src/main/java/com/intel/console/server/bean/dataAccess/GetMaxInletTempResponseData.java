/*
 * Holds an entity name, a long value and an array of RoomInletTempData entries, each settable on
 * its own. Nothing here ties the value to the room entries, and the array is stored and returned
 * by reference.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetMaxInletTempResponseData extends BaseBean {

    private static final long serialVersionUID = 281156590344628841L;

    private String entityName;
    private RoomInletTempData[] roomDatas;
    private long value;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public RoomInletTempData[] getRoomDatas() {
        return roomDatas;
    }

    public void setRoomDatas(RoomInletTempData[] roomDatas) {
        this.roomDatas = roomDatas;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
