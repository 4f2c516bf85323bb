/*
 * Carries the parameters of a request for analysis devices: a period, a room, a temperature and a
 * timestamp. The class has only getters, so nothing in it sets them.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetAnalysisDeviceListRequest extends BaseBean {

    private static final long serialVersionUID = -3645649637407751729L;

    private int period;
    private int room;
    private double temperature;
    private long timestamp;

    public int getPeriod() {
        return period;
    }

    public int getRoom() {
        return room;
    }

    public double getTemperature() {
        return temperature;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
