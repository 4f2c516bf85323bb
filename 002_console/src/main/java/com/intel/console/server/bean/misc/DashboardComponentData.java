/*
 * Describes one dashboard component: its id, type, name and page, plus two flags; every property
 * has a getter and setter that store the value unchecked.
 */
package com.intel.console.server.bean.misc;

import com.intel.console.server.bean.BaseBean;

public class DashboardComponentData extends BaseBean {

    private static final long serialVersionUID = -1697482438930050651L;

    /**
     * Boolean getters use the is prefix, so by JavaBeans naming isGotoEvent and isSetting expose
     * the properties gotoEvent and setting.
     */
    private boolean gotoEvent;
    private int id;
    private String name;
    private String page;
    private boolean setting;
    /**
     * Any int is accepted; no set of type values is checked here.
     */
    private int type;

    public boolean isGotoEvent() {
        return gotoEvent;
    }

    public void setGotoEvent(boolean gotoEvent) {
        this.gotoEvent = gotoEvent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
