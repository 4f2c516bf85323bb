/*
 * Holds three integers: a birth year, a birth quarter and an age counted in quarters. Each is set
 * on its own, so nothing here keeps the age consistent with the birth year and quarter, and all
 * three start at 0.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class BirthdayQuarterInfo extends BaseBean {

    private static final long serialVersionUID = 692406354827122232L;

    private int ageInQuarters;
    private int birthQuarter;
    private int birthYear;

    public int getAgeInQuarters() {
        return ageInQuarters;
    }

    public void setAgeInQuarters(int ageInQuarters) {
        this.ageInQuarters = ageInQuarters;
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
}
