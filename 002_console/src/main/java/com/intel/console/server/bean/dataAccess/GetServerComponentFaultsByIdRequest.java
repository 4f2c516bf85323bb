/*
 * Carries a server id and a forceUpdate flag, both read-only in this class; unset, they read as 0
 * and false.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetServerComponentFaultsByIdRequest extends BaseBean {

    private static final long serialVersionUID = 1748091321314128721L;

    private boolean forceUpdate;
    private int id;

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public int getId() {
        return id;
    }
}
