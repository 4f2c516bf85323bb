package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Request for a placement search: a data type, the devices to place, an int array of group ids, a
 * strategy number and a continuity flag. Every field has a getter only, so these accessors cannot
 * change them, and unset fields read as 0, null or false.
 */
public class ServerPlacementRequest extends BaseBean {

    private static final long serialVersionUID = -4285064719402965853L;

    private int dataType;
    private ServerPlacementDevice[] devices;
    private int[] groups;
    private int strategy;
    private boolean continuity;

    public int getDataType() {
        return dataType;
    }

    public ServerPlacementDevice[] getDevices() {
        return devices;
    }

    public int[] getGroups() {
        return groups;
    }

    public int getStrategy() {
        return strategy;
    }

    public boolean isContinuity() {
        return continuity;
    }
}
