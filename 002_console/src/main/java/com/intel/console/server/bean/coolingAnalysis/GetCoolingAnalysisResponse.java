package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

/**
 * The cooling analysis of a room: for each point in time (ms, the end of a period of the given
 * seconds) the servers with an inlet temperature above the criterion, the servers with a reading
 * and the highest inlet temperature.
 */
public class GetCoolingAnalysisResponse extends BaseBean {

    private static final long serialVersionUID = 6092716424393874410L;

    private int roomId;
    private double coolingCriterion;
    private int period;
    private long[] times = new long[0];
    private int[] overCriterionCounts = new int[0];
    private int[] serverCounts = new int[0];
    private int[] maxInletTemps = new int[0];

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public double getCoolingCriterion() {
        return coolingCriterion;
    }

    public void setCoolingCriterion(double coolingCriterion) {
        this.coolingCriterion = coolingCriterion;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public long[] getTimes() {
        return times;
    }

    public void setTimes(long[] times) {
        this.times = times;
    }

    public int[] getOverCriterionCounts() {
        return overCriterionCounts;
    }

    public void setOverCriterionCounts(int[] overCriterionCounts) {
        this.overCriterionCounts = overCriterionCounts;
    }

    public int[] getServerCounts() {
        return serverCounts;
    }

    public void setServerCounts(int[] serverCounts) {
        this.serverCounts = serverCounts;
    }

    public int[] getMaxInletTemps() {
        return maxInletTemps;
    }

    public void setMaxInletTemps(int[] maxInletTemps) {
        this.maxInletTemps = maxInletTemps;
    }
}
