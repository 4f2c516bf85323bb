/*
 * Describes one fan failure entry of an entity: its id, name, data text and a path given both as
 * an array of Integers and as a string; every value is stored as given.
 */
package com.intel.console.server.bean.fanFailure;

import com.intel.console.server.bean.BaseBean;

public class FanFailureData extends BaseBean {

    private static final long serialVersionUID = 4316692565260472250L;

    private String data;
    private int entityId;
    /**
     * Boxed Integer elements may be null, and nothing keeps this array consistent with fullPath;
     * the setter keeps the caller's array itself.
     */
    private Integer[] entityPath;
    private String fullPath;
    private String name;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(Integer[] entityPath) {
        this.entityPath = entityPath;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
