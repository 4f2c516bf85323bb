/*
 * Holds one policy record as five independent properties, each with a getter and setter that store
 * the value without checks.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

/**
 * A power-capping policy: its id, the entity it caps, its name, its limit in watts and its state
 * (1 enabled, 0 disabled).
 */
public class PolicyData extends BaseBean {

    private static final long serialVersionUID = -4578544387419225775L;

    private int entityId;
    private String name;
    private int policyId;
    /**
     * An int, so limits are whole watts, and zero or negative values are not rejected here.
     */
    private int powerLimit;
    /**
     * Any int is stored; nothing here limits it to the two documented states, so callers check it.
     */
    private int state;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPolicyId() {
        return policyId;
    }

    public void setPolicyId(int policyId) {
        this.policyId = policyId;
    }

    public int getPowerLimit() {
        return powerLimit;
    }

    public void setPowerLimit(int powerLimit) {
        this.powerLimit = powerLimit;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
