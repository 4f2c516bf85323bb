/*
 * Carries one named numeric value with the time it applies to and an int period, all set once by
 * the constructor and read through getters.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;

public class QueryData extends BaseBean {

    private static final long serialVersionUID = 1386011695007575452L;
    private String name;
    private double value;
    private Date time;
    private int period;

    public QueryData(String name, double value, Date time, int period) {
        this.name = name;
        this.value = value;
        // The Date passed in is kept, not copied, so later changes to it show through getTime.
        this.time = time;
        this.period = period;
    }


    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public Date getTime() {
        return time;
    }

    public int getPeriod() {
        return period;
    }
}
