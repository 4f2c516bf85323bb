/*
 * Identifies a task by an int id and an int type code, both read-only here and 0 by default.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GeneralTaskRequest extends BaseBean {

    private static final long serialVersionUID = 3081034528598414L;

    private int id;
    private int type;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
