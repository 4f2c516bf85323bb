/*
 * Response bean that wraps an array of Entity objects, stored and returned as the same array
 * reference.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class SubEntityListResponse extends BaseBean {

    private static final long serialVersionUID = 2273913397785743383L;

    private Entity[] entityList;

    public Entity[] getEntityList() {
        return entityList;
    }

    public void setEntityList(Entity[] entityList) {
        this.entityList = entityList;
    }
}
