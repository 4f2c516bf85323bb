/*
 * Records one fault of a named component on a server entity, with its description and the entity's
 * id, name and path; all values are fixed by the constructor.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class ServerComponentFault extends BaseBean {

    private static final long serialVersionUID = -1399042611395039484L;

    private String componentName;
    private String desc;
    private String entityName;
    private int entityId;
    private Integer[] entityPath;

    /**
     * Parameters run entity first (id, name, path), then component name and description, which
     * differs from the field order; componentName and desc are both Strings, so swapping them
     * still compiles.
     */
    public ServerComponentFault(int entityId, String entityName, Integer[] entityPath, String componentName, String desc) {
        this.entityId = entityId;
        this.entityName = entityName;
        this.entityPath = entityPath;
        this.componentName = componentName;
        this.desc = desc;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getDesc() {
        return desc;
    }

    public String getEntityName() {
        return entityName;
    }

    public int getEntityId() {
        return entityId;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }
}
