/*
 * Wraps an array of QueryData in a single response. The array starts null and is stored and
 * returned as given.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetAllRackInfoResponse extends BaseBean {

    private static final long serialVersionUID = 2431810864912031420L;

    private QueryData[] data;

    public QueryData[] getData() {
        return data;
    }

    public void setData(QueryData[] data) {
        this.data = data;
    }
}
