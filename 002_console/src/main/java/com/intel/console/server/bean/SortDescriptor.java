package com.intel.console.server.bean;

/**
 * The sort of a list op: the field (a trailing "*" marks a custom attribute) and the order
 * (1 ascending).
 */
public class SortDescriptor extends BaseBean {

    private static final long serialVersionUID = -3057316420889574270L;

    private String field;
    private int order;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
