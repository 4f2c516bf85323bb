/*
 * A TreeItem subtype carrying an id, an IP string, a title, a parent id and a tooltip, and it is
 * the entry type of the DeviceTree devices array. Besides the no-argument constructor, it offers a
 * copy constructor that duplicates the item's own fields.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DevicevGatewayItem extends TreeItem {

    private static final long serialVersionUID = 962286286520748505L;

    private int id;
    private String ip;
    private String title;
    private int parentId;
    private String tooltip;

    public DevicevGatewayItem() {
    }

    /**
     * A copy of the given item.
     */
    public DevicevGatewayItem(DevicevGatewayItem other) {
        // Reads the fields of other directly, so a null argument throws NullPointerException.
        // State declared in TreeItem is not taken from other but left as the TreeItem no-argument
        // constructor sets it.
        this.id = other.id;
        this.ip = other.ip;
        this.title = other.title;
        this.parentId = other.parentId;
        this.tooltip = other.tooltip;
    }

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
