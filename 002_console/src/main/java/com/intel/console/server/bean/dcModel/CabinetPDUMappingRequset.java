/*
 * Carries a PDU id, an operation code and an array of rack ids. Only getters are declared, so code
 * here can read but not assign these values through methods.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class CabinetPDUMappingRequset extends BaseBean {

    private static final long serialVersionUID = -4566668668396869823L;

    private int op;
    private int pduId;
    private int[] rackIds;

    public int getOp() {
        return op;
    }

    public int getPduId() {
        return pduId;
    }

    public int[] getRackIds() {
        return rackIds;
    }
}
