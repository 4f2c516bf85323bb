/*
 * Carries an entity id, a time page and a time type string for a metrics query. Only the time type
 * has a setter; the two integers have getters only.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetTrendingMetricsRequestData extends BaseBean {

    private static final long serialVersionUID = -3709665167358749930L;

    private int entityId;
    private int timePage;
    private String timeType;

    public int getEntityId() {
        return entityId;
    }

    public int getTimePage() {
        return timePage;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }
}
