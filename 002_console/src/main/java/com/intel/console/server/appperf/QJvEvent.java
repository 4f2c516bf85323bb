/*
 * Bean that jvDefineEvent in QReqHandler turns into a JvEvent. Type and operator travel as enum
 * constant names and are matched exactly with valueOf there, so unknown or null names are rejected
 * before the server is called.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;

/**
 * A latency event to define: on server serverId (and otherServerId for an edge), the named
 * JvEventType and JvConditionOperator against threshold.
 */
public class QJvEvent extends BaseBean {

    private static final long serialVersionUID = -3178231180949046153L;

    private int serverId;
    /**
     * Passed to JvEvent unchanged for every event; 0 unless set.
     */
    private int otherServerId;
    private String type;
    private String operator;
    /**
     * Passed to JvEvent as is; no range is checked on the console side.
     */
    private int threshold;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getOtherServerId() {
        return otherServerId;
    }

    public void setOtherServerId(int otherServerId) {
        this.otherServerId = otherServerId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
