/*
 * One past fault entry for a component: its name, its description and a java.sql.Timestamp, each
 * filled through a setter after construction.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import java.sql.Timestamp;

public class ServerComponentFaultHistoryData extends BaseBean {

    private static final long serialVersionUID = -2870076638546580083L;

    private String componentName;
    private String desc;
    /**
     * Timestamp is a java.util.Date subclass with nanosecond precision; the object passed to
     * setTimestamp is stored, not copied.
     */
    private Timestamp timestamp;

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
