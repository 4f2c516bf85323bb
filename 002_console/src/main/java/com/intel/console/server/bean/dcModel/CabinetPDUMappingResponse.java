/*
 * Wraps an array of CabinetPDUInfo racks, which is stored and returned as the same reference
 * rather than copied.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class CabinetPDUMappingResponse extends BaseBean {

    private static final long serialVersionUID = -2302006722816059893L;

    private CabinetPDUInfo[] racks;

    public CabinetPDUInfo[] getRacks() {
        return racks;
    }

    public void setRacks(CabinetPDUInfo[] racks) {
        this.racks = racks;
    }
}
