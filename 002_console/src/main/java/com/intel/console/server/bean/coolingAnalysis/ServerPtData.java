/*
 * Holds one timed value for an entity: its id and name, an entity path as an Integer array and as
 * a string, a long value and the time of the reading. DataSummary groups these into server and
 * enclosure arrays.
 */
package com.intel.console.server.bean.coolingAnalysis;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;

public class ServerPtData extends BaseBean {

    private static final long serialVersionUID = 2664755171440753807L;

    private String name;
    private int entityId;
    private Date time;
    private long value;
    /**
     * Nothing here keeps entityPath and path consistent; each has its own setter.
     */
    private Integer[] entityPath;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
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
}
