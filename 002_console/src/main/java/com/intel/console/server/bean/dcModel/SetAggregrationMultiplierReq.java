/*
 * Request bean that pairs an integer id with a multiplier held as text. It has no logic beyond
 * field access.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class SetAggregrationMultiplierReq extends BaseBean {

    private static final long serialVersionUID = -3847091310848257115L;

    private int id;
    /**
     * The multiplier is stored as given, so no parsing or range check happens here and null is
     * accepted.
     */
    private String multiplier;

    public int getId() {
        return id;
    }

    public String getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(String multiplier) {
        this.multiplier = multiplier;
    }
}
