/*
 * Describes a health entry for one entity: its id, name, Integer path, full path string and a
 * description, all set once by the constructor with no setters.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class ServerHealthData extends BaseBean {

    private static final long serialVersionUID = -365140504601471350L;
    private int entityId;
    private String entityName;
    private Integer[] entityPath;
    private String desc;
    private String fullPath;

    /**
     * desc comes before fullPath in the arguments and both are Strings; the entityPath array is
     * kept by reference.
     */
    public ServerHealthData(int entityId, String entityName, Integer[] entityPath, String desc, String fullPath) {
        this.entityId = entityId;
        this.entityName = entityName;
        this.entityPath = entityPath;
        this.desc = desc;
        this.fullPath = fullPath;
    }


    public int getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public String getDesc() {
        return desc;
    }

    public String getFullPath() {
        return fullPath;
    }
}
