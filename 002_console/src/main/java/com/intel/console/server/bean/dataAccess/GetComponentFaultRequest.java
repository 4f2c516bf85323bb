/*
 * Names a component and a parent id for a fault query.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetComponentFaultRequest extends BaseBean {

    private static final long serialVersionUID = 4602277719228240790L;

    private String componentName;
    private int parentId;

    public String getComponentName() {
        return componentName;
    }

    public int getParentId() {
        return parentId;
    }

    /**
     * The only setter; parentId is never changed by this class.
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }
}
