/*
 * Pairs a list of component fault statistics with an untyped stat object. Both values are passed
 * to the constructor and can be replaced later through setters.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

import java.util.ArrayList;

public class HealthSummaryData extends BaseBean {
    private static final long serialVersionUID = -6783070651838961974L;
    private ArrayList<ServerComponentFaultStat> faults;
    /**
     * Declared as Object, so any value fits, and readers must cast getStat() to the type the
     * producer stored.
     */
    private Object stat;

    /**
     * The explicit constructor removes the implicit no-argument one, so each instance starts from
     * these two values. Both are stored by reference, and null is accepted.
     */
    public HealthSummaryData(ArrayList<ServerComponentFaultStat> faults, Object stat) {
        super();
        this.faults = faults;
        this.stat = stat;
    }

    public ArrayList<ServerComponentFaultStat> getFaults() {
        return faults;
    }

    public void setFaults(ArrayList<ServerComponentFaultStat> faults) {
        this.faults = faults;
    }

    public Object getStat() {
        return stat;
    }

    public void setStat(Object stat) {
        this.stat = stat;
    }
}
