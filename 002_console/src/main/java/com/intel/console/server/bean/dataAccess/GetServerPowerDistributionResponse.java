/*
 * Holds idle and peak power values as string arrays for one model and one age in quarters, with a
 * timestamp. The model and age fields match those of GetServerPowerDistributionRequest.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import java.util.Date;

public class GetServerPowerDistributionResponse extends BaseBean {

    private static final long serialVersionUID = -3067401568474988678L;

    /**
     * Set separately from peakPowers, so nothing here checks that the two arrays have the same
     * length. Both arrays are kept by reference.
     */
    private String[] idlePowers;
    private String[] peakPowers;
    private Date timestamp;
    private int ageInQuarter;
    private String model;

    public String[] getIdlePowers() {
        return idlePowers;
    }

    public void setIdlePowers(String[] idlePowers) {
        this.idlePowers = idlePowers;
    }

    public String[] getPeakPowers() {
        return peakPowers;
    }

    public void setPeakPowers(String[] peakPowers) {
        this.peakPowers = peakPowers;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getAgeInQuarter() {
        return ageInQuarter;
    }

    public void setAgeInQuarter(int ageInQuarter) {
        this.ageInQuarter = ageInQuarter;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
