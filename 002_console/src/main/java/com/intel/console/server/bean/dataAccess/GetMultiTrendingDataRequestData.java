/*
 * Bundles several GetTrendingDataRequestData entries into one request. The array has no setter and
 * starts null.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetMultiTrendingDataRequestData extends BaseBean {

    private static final long serialVersionUID = -3542764302287962269L;

    private GetTrendingDataRequestData[] datas;

    public GetTrendingDataRequestData[] getDatas() {
        return datas;
    }
}
