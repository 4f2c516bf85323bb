/*
 * Carries one entity id, readable through a getter only; unset, it reads as 0.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetLatestEntityDataRequest extends BaseBean {

    private static final long serialVersionUID = 1512104729981561392L;

    private int entityId;

    public int getEntityId() {
        return entityId;
    }
}
