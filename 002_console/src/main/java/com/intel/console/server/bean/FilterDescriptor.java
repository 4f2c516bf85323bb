/*
 * One filter entry of CriteriaDescriptor. Nothing here checks op or the targets, and
 * fixFilterDescriptor drops entries whose field is null.
 */
package com.intel.console.server.bean;

/**
 * One filter of a list op: the field, the operator ("=", ">", ">=", "<=") and its targets.
 */
public class FilterDescriptor extends BaseBean {

    private static final long serialVersionUID = 3385301497613468707L;

    private String field;
    private String op;
    /**
     * The array is stored and returned as is, not copied.
     */
    private String[] opTarget;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String[] getOpTarget() {
        return opTarget;
    }

    public void setOpTarget(String[] opTarget) {
        this.opTarget = opTarget;
    }
}
