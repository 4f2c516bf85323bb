/*
 * Describes one trending-data query: the entity, the data type names, a time type and page, a
 * power flag and the last trending time. GetMultiTrendingDataRequestData carries an array of
 * these.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;

public class GetTrendingDataRequestData extends BaseBean {

    private static final long serialVersionUID = 4199054832924346174L;

    /**
     * Stored and returned by reference; it starts null.
     */
    private String[] dataTypes;
    private int entityId;
    private boolean isPower;
    /**
     * The only field without a setter, so it can be read but not changed through this class.
     */
    private Date lastTrendingTime;
    private int timePage;
    private String timeType;

    public String[] getDataTypes() {
        return dataTypes;
    }

    public void setDataTypes(String[] dataTypes) {
        this.dataTypes = dataTypes;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public boolean getIsPower() {
        return isPower;
    }

    public void setIsPower(boolean isPower) {
        this.isPower = isPower;
    }

    public Date getLastTrendingTime() {
        return lastTrendingTime;
    }

    public int getTimePage() {
        return timePage;
    }

    public void setTimePage(int timePage) {
        this.timePage = timePage;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }
}
