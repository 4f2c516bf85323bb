/*
 * Holds one component's name, status string and description. The name is fixed by the constructor,
 * while status and desc can be replaced through setters.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class ServerComponentFaultStatById extends BaseBean {

    private static final long serialVersionUID = -21145855596290633L;
    private String desc;
    private String status;
    private String componentName;

    /**
     * Argument order is componentName, status, desc, all Strings, so a swapped call still
     * compiles.
     */
    public ServerComponentFaultStatById(String componentName, String status, String desc) {
        this.componentName = componentName;
        this.status = status;
        this.desc = desc;
    }


    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComponentName() {
        return componentName;
    }
}
