/*
 * Binds an array of NameValueRequest entries to one entity id; both are set by the constructor and
 * there are no setters.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.NameValueRequest;
import com.intel.console.server.bean.BaseBean;

public class SensorDatas extends BaseBean {

    private static final long serialVersionUID = 3562521808130621786L;
    private int entityId;
    private NameValueRequest[] sensorDatas;

    public SensorDatas(int entityId, NameValueRequest[] sensorDatas) {
        this.entityId = entityId;
        // The array is kept by reference, not copied.
        this.sensorDatas = sensorDatas;
    }


    public int getEntityId() {
        return entityId;
    }

    public NameValueRequest[] getSensorDatas() {
        return sensorDatas;
    }
}
