/*
 * Carries one metric result for an entity: a single PtData value with its data type, aligned time
 * bounds, and an optional electricity cost with its currency. The two Date setters copy the given
 * time into a new Date, while the other accessors store and return references or values directly.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.api.helpers.PtData;

import java.util.Date;

public class GetTrendingMetricsResponseData extends BaseBean {
    private static final long serialVersionUID = -4534983712681576565L;
    private int entityId;
    private Date alignedBegin;
    private Date alignedEnd;
    /**
     * Stored by reference: neither the setter nor the getter copies this value.
     */
    private PtData data;
    private String dataType;
    /**
     * Double wrapper, so it reads null until set, and unboxing it to double in that state throws
     * NullPointerException.
     */
    private Double electricityCost;
    private String electricityRateCurrency;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Date getAlignedBegin() {
        return alignedBegin;
    }

    /**
     * Copies the time value into a new Date, so later changes to the argument are not seen. A null
     * argument throws NullPointerException at getTime().
     */
    public void setAlignedBegin(Date alignedBegin) {
        this.alignedBegin = new Date();
        this.alignedBegin.setTime(alignedBegin.getTime());
    }

    public Date getAlignedEnd() {
        return alignedEnd;
    }

    /**
     * Same copy-and-non-null rule as setAlignedBegin.
     */
    public void setAlignedEnd(Date alignedEnd) {
        this.alignedEnd = new Date();
        this.alignedEnd.setTime(alignedEnd.getTime());
    }

    public PtData getData() {
        return data;
    }

    public void setData(PtData data) {
        this.data = data;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Double getElectricityCost() {
        return electricityCost;
    }

    public void setElectricityCost(Double electricityCost) {
        this.electricityCost = electricityCost;
    }

    public String getElectricityRateCurrency() {
        return electricityRateCurrency;
    }

    public void setElectricityRateCurrency(String electricityRateCurrency) {
        this.electricityRateCurrency = electricityRateCurrency;
    }
}
