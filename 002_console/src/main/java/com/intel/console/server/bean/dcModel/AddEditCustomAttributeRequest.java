/*
 * Carries an id, a name and a CustomAttributeType for adding or editing a custom attribute.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.console.server.bean.BaseBean;

public class AddEditCustomAttributeRequest extends BaseBean {

    private static final long serialVersionUID = -4331775414327571581L;

    /**
     * Only name has a setter here; nothing in this class assigns id or type, so a new instance
     * reports 0 and null for them.
     */
    private int id;
    private String name;
    private CustomAttributeType type;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CustomAttributeType getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }
}
