/*
 * Carries one entity id through a getter only; unset, it reads as 0.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetQueryDataRequestData extends BaseBean {

    private static final long serialVersionUID = -2153517333876219963L;

    private int entityId;

    public int getEntityId() {
        return entityId;
    }
}
