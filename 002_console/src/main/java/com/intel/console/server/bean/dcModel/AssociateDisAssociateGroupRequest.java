/*
 * Names a set of entity ids, a parent id and a type string. Only type has a setter here, so
 * entities and parentId read null and 0 on a new instance.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class AssociateDisAssociateGroupRequest extends BaseBean {

    private static final long serialVersionUID = -4161199987382476202L;

    private int[] entities;
    private int parentId;
    private String type;

    public int[] getEntities() {
        return entities;
    }

    public int getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
