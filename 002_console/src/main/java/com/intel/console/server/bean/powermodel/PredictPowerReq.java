/*
 * Carries a model id and a utilization value, readable only; the private fields stay 0 unless
 * filled reflectively.
 */
package com.intel.console.server.bean.powermodel;

import com.intel.console.server.bean.BaseBean;

public class PredictPowerReq extends BaseBean {

    private static final long serialVersionUID = 2886020078464982676L;

    private int modelId;
    private double utilizationData;

    public int getModelId() {
        return modelId;
    }

    public double getUtilizationData() {
        return utilizationData;
    }
}
