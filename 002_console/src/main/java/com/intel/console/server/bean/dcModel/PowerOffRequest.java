package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Request bean with an int id and an int option, both read-only here and 0 by default.
 */
public class PowerOffRequest extends BaseBean {

    private static final long serialVersionUID = -4465498191608126082L;

    private int id;
    private int option;

    public int getId() {
        return id;
    }

    public int getOption() {
        return option;
    }
}
