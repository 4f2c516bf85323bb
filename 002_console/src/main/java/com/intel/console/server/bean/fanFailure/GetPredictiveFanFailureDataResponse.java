/*
 * Wraps an array of fan failure entries for a response; the array is fixed by the constructor, as
 * no setter exists.
 */
package com.intel.console.server.bean.fanFailure;

import com.intel.console.server.bean.BaseBean;

public class GetPredictiveFanFailureDataResponse extends BaseBean {

    private static final long serialVersionUID = -2402374355121287813L;
    private FanFailureData[] fanFailureData;

    public GetPredictiveFanFailureDataResponse(FanFailureData[] fanFailureData) {
        // Stores the reference itself, so later changes to the caller's array show through the
        // getter.
        this.fanFailureData = fanFailureData;
    }


    public FanFailureData[] getFanFailureData() {
        return fanFailureData;
    }
}
