/*
 * Holds a power value and a maximum for a named entity, plus a resetAsPDUPower flag. Every field
 * has a setter.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetTotalITEquipmentPowerResponseData extends BaseBean {

    private static final long serialVersionUID = 2340469843527556315L;

    /**
     * Starts at -1 rather than 0, so a maximum that was never set differs from a real maximum of
     * 0. The value field has no such marker.
     */
    private long maxValue = -1;
    private String entityName;
    private boolean resetAsPDUPower;
    private long value;

    public long getMaxValue() {
        return maxValue;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isResetAsPDUPower() {
        return resetAsPDUPower;
    }

    public void setResetAsPDUPower(boolean resetAsPDUPower) {
        this.resetAsPDUPower = resetAsPDUPower;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }
}
