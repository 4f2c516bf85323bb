/*
 * Request bean with no fields of its own; only its type identifies the request.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetAnomalyVersionRequest extends BaseBean {

    private static final long serialVersionUID = 1336545511478901485L;

    public GetAnomalyVersionRequest(){
    }
}
