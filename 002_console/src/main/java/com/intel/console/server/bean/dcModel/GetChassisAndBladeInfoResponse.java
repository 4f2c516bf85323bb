/*
 * Returns blades as BladeInfoBean entries together with a slot count. The two are set separately,
 * so the array length need not equal slotNumber.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GetChassisAndBladeInfoResponse extends BaseBean {

    private static final long serialVersionUID = -415897982486190117L;

    private BladeInfoBean[] blades;
    private int slotNumber;

    public BladeInfoBean[] getBlades() {
        return blades;
    }

    public void setBlades(BladeInfoBean[] blades) {
        this.blades = blades;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }
}
