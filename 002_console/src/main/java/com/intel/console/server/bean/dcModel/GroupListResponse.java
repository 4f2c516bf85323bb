/*
 * Response bean holding an array of Group entries; the getter and setter pass the array reference
 * itself, so later edits to it are shared.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GroupListResponse extends BaseBean {

    private static final long serialVersionUID = -768156261418266691L;

    private Group[] groupList;

    public Group[] getGroupList() {
        return groupList;
    }

    public void setGroupList(Group[] groupList) {
        this.groupList = groupList;
    }
}
