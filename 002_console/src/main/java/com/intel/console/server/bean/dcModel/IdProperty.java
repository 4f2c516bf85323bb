package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Associates an int id with a property string; the id has a getter but no setter, while prop has
 * both.
 */
public class IdProperty extends BaseBean {

    private static final long serialVersionUID = -2435377370619976022L;

    private int id;
    private String prop;

    public int getId() {
        return id;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }
}
