/*
 * Selects a server model and an age in quarters. Only the model has a setter; the age has only a
 * getter.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetServerPowerDistributionRequest extends BaseBean {

    private static final long serialVersionUID = 771532793389812694L;

    private int ageInQuarter;
    private String model;

    public int getAgeInQuarter() {
        return ageInQuarter;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
