/*
 * Carries the same component description as DashboardComponentData plus an order field, with a
 * plain getter and setter for each property and no checks on any value.
 */
package com.intel.console.server.bean.misc;

import com.intel.console.server.bean.BaseBean;

public class DashboardConfigurationData extends BaseBean {

    private static final long serialVersionUID = -244610608271710716L;

    private int id;
    /**
     * Only stored here; nothing in the class sorts components by it or keeps the values of a list
     * distinct.
     */
    private int order;
    /**
     * By JavaBeans naming the is-prefixed getters expose the boolean properties gotoEvent and
     * setting.
     */
    private boolean gotoEvent;
    private String name;
    private String page;
    private boolean setting;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isGotoEvent() {
        return gotoEvent;
    }

    public void setGotoEvent(boolean gotoEvent) {
        this.gotoEvent = gotoEvent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public boolean isSetting() {
        return setting;
    }

    public void setSetting(boolean setting) {
        this.setting = setting;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
