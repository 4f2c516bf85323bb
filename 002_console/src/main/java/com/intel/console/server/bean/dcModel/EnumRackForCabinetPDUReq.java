/*
 * Carries a PDU id and a row id as read-only ints. Both default to 0, and no setters are declared.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class EnumRackForCabinetPDUReq extends BaseBean {

    private static final long serialVersionUID = 2376209765873655396L;

    private int pduId;
    private int rowId;

    public int getPduId() {
        return pduId;
    }

    public int getRowId() {
        return rowId;
    }
}
