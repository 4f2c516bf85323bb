/*
 * Carries one entity's trending results: its id and name, two pairs of time bounds, an array of
 * per-data-type series, and two capability flags. The four Date setters copy the incoming time
 * into a fresh Date, so a later change to the caller's Date does not reach this bean. The getters,
 * by contrast, hand back the stored instance. The remaining accessors store and return their
 * values directly.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.Date;

public class GetTrendingDataResponseData extends BaseBean {
    private static final long serialVersionUID = 4525492146598839465L;
    private int entityId;
    private String entityName;
    private Date alignedBegin;
    private Date alignedEnd;
    private Date windowBegin;
    private Date windowEnd;
    /**
     * Array of series stored by reference. Null or an empty array passes through unchanged.
     */
    private TrendingData[] datas;

    // indicate the requested entity has or has not CUPS
    private boolean hasCUPSCap;
    /**
     * Defaults to false, so an entity whose flag was never set reads as lacking the humidity
     * capability.
     */
    private boolean hasHumidityCap;

    /**
     * Returns the stored Date itself, so a caller that mutates it alters this bean despite the
     * copying setter.
     */
    public Date getAlignedBegin() {
        return alignedBegin;
    }

    /**
     * Copies the time value: after setAlignedBegin(d) then d.setTime(0), getAlignedBegin() still
     * holds d's earlier time. The argument must not be null, because getTime() on null throws
     * NullPointerException.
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

    public Date getWindowBegin() {
        return windowBegin;
    }

    /**
     * Same copy-and-non-null rule; the window pair is kept apart from the aligned pair.
     */
    public void setWindowBegin(Date windowBegin) {
        this.windowBegin = new Date();
        this.windowBegin.setTime(windowBegin.getTime());
    }

    public Date getWindowEnd() {
        return windowEnd;
    }

    public void setWindowEnd(Date windowEnd) {
        this.windowEnd = new Date();
        this.windowEnd.setTime(windowEnd.getTime());
    }

    public TrendingData[] getDatas() {
        return datas;
    }

    public void setDatas(TrendingData[] datas) {
        this.datas = datas;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    @AntiXSSIt
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isHasCUPSCap() {
        return hasCUPSCap;
    }

    public void setHasCUPSCap(boolean hasCUPSCap) {
        this.hasCUPSCap = hasCUPSCap;
    }

    public boolean isHasHumidityCap() {
        return hasHumidityCap;
    }

    public void setHasHumidityCap(boolean hasHumidityCap) {
        this.hasHumidityCap = hasHumidityCap;
    }
}
