/*
 * Holds an enclosure entity id and an address field name. Only fieldNameAddress has a setter here,
 * so enclosureEntityId reads 0 on a new instance.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class BladeSearchReq extends BaseBean {

    private static final long serialVersionUID = 2659141486390404808L;

    private int enclosureEntityId;
    private String fieldNameAddress;

    public int getEnclosureEntityId() {
        return enclosureEntityId;
    }

    public String getFieldNameAddress() {
        return fieldNameAddress;
    }

    public void setFieldNameAddress(String fieldNameAddress) {
        this.fieldNameAddress = fieldNameAddress;
    }
}
