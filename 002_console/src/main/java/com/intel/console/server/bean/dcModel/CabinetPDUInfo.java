/*
 * Holds one rack's id and its rack and row name labels. It is the element type of the racks array
 * returned by CabinetPDUMappingResponse, with plain getters and setters and no checks.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class CabinetPDUInfo extends BaseBean {

    private static final long serialVersionUID = -438338757755632472L;

    /**
     * A primitive int, so it reads 0 until set, while both names stay null until their setters are
     * called.
     */
    private int rackId;
    private String rackName;
    private String rowName;

    public int getRackId() {
        return rackId;
    }

    public void setRackId(int rackId) {
        this.rackId = rackId;
    }

    public String getRackName() {
        return rackName;
    }

    public void setRackName(String rackName) {
        this.rackName = rackName;
    }

    public String getRowName() {
        return rowName;
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }
}
