/*
 * Request bean that names one estimator as a string, together with an array of integer ids.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class SetPwrEstimatorReq extends BaseBean {

    private static final long serialVersionUID = -1605042935689035632L;

    private String estimator;
    /**
     * getIds hands out this array itself rather than a copy, so a caller's changes to it show
     * through here.
     */
    private int[] ids;

    public String getEstimator() {
        return estimator;
    }

    public int[] getIds() {
        return ids;
    }

    public void setEstimator(String estimator) {
        this.estimator = estimator;
    }
}
