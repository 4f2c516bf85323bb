/*
 * Carries a room id and a cooling criterion as a double. The class has no setters, so it never
 * changes them itself.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetCoolingAnalysisRequest extends BaseBean {

    private static final long serialVersionUID = 543683621180068442L;

    private double coolingCriterion;
    private int roomId;

    public double getCoolingCriterion() {
        return coolingCriterion;
    }

    public int getRoomId() {
        return roomId;
    }
}
