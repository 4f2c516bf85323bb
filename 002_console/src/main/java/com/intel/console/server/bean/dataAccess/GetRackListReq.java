/*
 * Carries an integer power type and an init flag, both read-only here; unset, they read as 0 and
 * false.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetRackListReq extends BaseBean {

    private static final long serialVersionUID = 2029166027097348677L;

    private int powerType;
    private boolean init;

    public int getPowerType() {
        return powerType;
    }

    public boolean isInit() {
        return init;
    }
}
