/*
 * Groups three integer capacity counts, for racks, rooms and servers, into one value object with
 * plain getters and setters.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class CapacityInfo extends BaseBean {

    private static final long serialVersionUID = 4139174561947328625L;

    /**
     * Each count is a primitive int, so an unset value reads as 0 rather than null, and no setter
     * rejects negative numbers.
     */
    private int rackCapacity;
    private int roomCapacity;
    private int serverCapacity;

    public int getRackCapacity() {
        return rackCapacity;
    }

    public void setRackCapacity(int rackCapacity) {
        this.rackCapacity = rackCapacity;
    }

    public int getRoomCapacity() {
        return roomCapacity;
    }

    public void setRoomCapacity(int roomCapacity) {
        this.roomCapacity = roomCapacity;
    }

    public int getServerCapacity() {
        return serverCapacity;
    }

    public void setServerCapacity(int serverCapacity) {
        this.serverCapacity = serverCapacity;
    }
}
