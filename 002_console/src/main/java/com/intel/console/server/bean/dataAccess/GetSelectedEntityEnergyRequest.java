/*
 * Carries a refresh flag and a time type string. Only the time type can be set here; refresh is
 * read through getRefresh and defaults to false.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetSelectedEntityEnergyRequest extends BaseBean {

    private static final long serialVersionUID = -3154139127286082081L;

    private boolean refresh;
    private String timeType;

    public boolean getRefresh() {
        return refresh;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }
}
