package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

public class PolicyData extends BaseBean {

    private static final long serialVersionUID = -4578544387419225775L;

    private int entityId;
    private String name;
    private int policyId;

    public int getEntityId() {
        return entityId;
    }

    public String getName() {
        return name;
    }

    public int getPolicyId() {
        return policyId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
