/*
 * Holds a portal's id, name and URL. Only the constructor assigns id, while name and url also have
 * setters.
 */
package com.intel.console.server.bean.portal;

import com.intel.console.server.bean.BaseBean;

public class PortalInstance extends BaseBean {

    private static final long serialVersionUID = 1853121911114585944L;

    private int id;
    private String name;
    private String url;

    public PortalInstance() {
    }

    /**
     * Takes url before name, the reverse of the field order. The no-argument constructor leaves id
     * at 0 and both strings null.
     */
    public PortalInstance(int id, String url, String name) {
        this.id = id;
        this.url = url;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
