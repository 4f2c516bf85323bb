/*
 * Request bean that carries a single model string, set through the no-argument constructor and
 * setter and read through the annotated getter.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetAnomalyVersionDetailRequest extends BaseBean {

    private static final long serialVersionUID = -6312447070843340627L;

    private String model;

    public GetAnomalyVersionDetailRequest(){

    }

    @AntiXSSIt
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
