/*
 * Pairs an entity id with its name, both set through setters; a new instance holds 0 and null
 * until they are called.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class SelectedEntity extends BaseBean {

    private static final long serialVersionUID = -2054457963982819692L;

    private int entityId;
    private String entityName;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
