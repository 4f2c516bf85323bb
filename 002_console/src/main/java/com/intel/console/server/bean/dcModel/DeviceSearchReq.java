/*
 * Base search request holding a single string field, which DeviceSearchReqEx extends with the
 * other criteria. The value is stored unchanged, including null.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DeviceSearchReq extends BaseBean {

    private static final long serialVersionUID = 3788891956712856128L;

    private String fieldNameAddress;

    public String getFieldNameAddress() {
        return fieldNameAddress;
    }

    public void setFieldNameAddress(String fieldNameAddress) {
        this.fieldNameAddress = fieldNameAddress;
    }
}
