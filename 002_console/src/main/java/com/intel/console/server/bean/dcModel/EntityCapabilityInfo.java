/*
 * Records six independent capability flags for an entity as booleans, each false until its setter
 * is called. Each flag has one is-getter and one setter, and no flag depends on another.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class EntityCapabilityInfo extends BaseBean {

    private static final long serialVersionUID = -2071459221976249526L;

    private boolean hasHumidityCap;
    private boolean hasCUPSCap;
    private boolean hasHealthCap;
    private boolean hasSmartCap;
    private boolean hasVisualRackCap;
    private boolean hasInventoryCap;

    public boolean isHasCUPSCap() {
        return hasCUPSCap;
    }

    /**
     * Writes hasCUPSCap even though this name spells the property with a lowercase s, so callers
     * must use this exact spelling.
     */
    public void setHasCUPsCap(boolean hasCUPsCap) {
        this.hasCUPSCap = hasCUPsCap;
    }

    public boolean isHasHumidityCap() {
        return hasHumidityCap;
    }

    /**
     * Sets hasHumidityCap; unlike the getter, this name has no Cap suffix.
     */
    public void setHasHumidity(boolean hasHumidity) {
        this.hasHumidityCap = hasHumidity;
    }

    public boolean isHasHealthCap() {
        return hasHealthCap;
    }

    public void setHasHealthCap(boolean hasHealthCap) {
        this.hasHealthCap = hasHealthCap;
    }

    public boolean isHasSmartCap() {
        return hasSmartCap;
    }

    public void setHasSmartCap(boolean hasSmartCap) {
        this.hasSmartCap = hasSmartCap;
    }

    public boolean isHasVisualRackCap() {
        return hasVisualRackCap;
    }

    public void setHasVisualRackCap(boolean hasVisualRackCap) {
        this.hasVisualRackCap = hasVisualRackCap;
    }

    public boolean isHasInventoryCap() {
        return hasInventoryCap;
    }

    public void setHasInventoryCap(boolean hasInventoryCap) {
        this.hasInventoryCap = hasInventoryCap;
    }

}
