/*
 * Carries an entity id and a row id as read-only ints, both 0 by default, since no setters are
 * declared.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GetFilteredRackListRequest extends BaseBean {

    private static final long serialVersionUID = 673281124651737418L;

    private int entityId;
    private int rowId;

    public int getEntityId() {
        return entityId;
    }

    public int getRowId() {
        return rowId;
    }
}
