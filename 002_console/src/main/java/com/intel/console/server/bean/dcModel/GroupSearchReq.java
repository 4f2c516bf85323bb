/*
 * Extends DeviceSearchReq with a group id that has a getter only and defaults to 0.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GroupSearchReq extends DeviceSearchReq {

    private static final long serialVersionUID = -3308506651650400518L;

    private int groupId;

    public int getGroupId() {
        return groupId;
    }
}
