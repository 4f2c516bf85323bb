/*
 * Holds a server's id and name, its entity path both as an Integer array and as a string, and one
 * inlet temperature with the time of that reading. Every field is a plain getter and setter pair.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

/**
 * A server whose inlet temperature was above the analysis temperature, with that reading.
 */
public class AnalysisDeviceData extends BaseBean {

    private static final long serialVersionUID = -1442306981386275384L;

    private int entityId;
    private String name;
    /**
     * Nothing here keeps entityPath and path in step; each is set on its own.
     */
    private Integer[] entityPath;
    private String path;
    /**
     * Stored as a long, so it can carry no fraction.
     */
    private long inletTemp;
    /**
     * The setter and getter pass the same Date object through, so changing it later also changes
     * this bean.
     */
    private Date time;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(Integer[] entityPath) {
        this.entityPath = entityPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getInletTemp() {
        return inletTemp;
    }

    public void setInletTemp(long inletTemp) {
        this.inletTemp = inletTemp;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
