/*
 * Request bean carrying one type string; the setter stores it unchecked, and a null type is kept
 * as null.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GroupListRequest extends BaseBean {

    private static final long serialVersionUID = 1109427676021804466L;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
