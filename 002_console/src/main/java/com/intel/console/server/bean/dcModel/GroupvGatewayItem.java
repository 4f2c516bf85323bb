/*
 * Tree node that extends TreeItem with an int id, a title, a description, a tooltip and an array
 * of DevicevGatewayItem children. Every field is read and written through plain accessors with no
 * checks; children may be null, and the array that was set is the one later returned.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GroupvGatewayItem extends TreeItem {

    private static final long serialVersionUID = -1208278519199581118L;

    private int id;
    /**
     * Typed as DevicevGatewayItem, so this node's children cannot be further GroupvGatewayItem
     * entries.
     */
    private DevicevGatewayItem[] children;
    private String description;
    private String title;
    private String tooltip;

    public int getId() {
        return id;
    }

    public DevicevGatewayItem[] getChildren() {
        return children;
    }

    public void setChildren(DevicevGatewayItem[] children) {
        this.children = children;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
