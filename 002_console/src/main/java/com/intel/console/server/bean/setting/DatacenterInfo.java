/*
 * Pairs a data center's entity id with its name through plain getters and setters; values are
 * stored unchecked, with id 0 and name null until set.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class DatacenterInfo extends BaseBean {

    private static final long serialVersionUID = -3747241216572865767L;
    private int entityId;
    private String name;


    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
