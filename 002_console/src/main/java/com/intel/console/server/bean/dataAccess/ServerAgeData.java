/*
 * Holds a device count for one age in quarters, with a birth quarter, birth year and percentage
 * set alongside it.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class ServerAgeData extends BaseBean {

    private static final long serialVersionUID = 545596100198348208L;

    private int ageInQuarters;
    /**
     * deviceCount has no setter: it starts at 0 and grows only through increaseOneDeviceCount, so
     * three calls leave it at 3.
     */
    private int deviceCount;
    /**
     * The percentage is stored as given and is not derived from deviceCount here.
     */
    private int percentage;
    private int birthQuarter;
    private int birthYear;

    public int getAgeInQuarters() {
        return ageInQuarters;
    }

    public void setAgeInQuarters(int ageInQuarters) {
        this.ageInQuarters = ageInQuarters;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getBirthQuarter() {
        return birthQuarter;
    }

    public void setBirthQuarter(int birthQuarter) {
        this.birthQuarter = birthQuarter;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public void increaseOneDeviceCount() {
        deviceCount++;
    }
}
