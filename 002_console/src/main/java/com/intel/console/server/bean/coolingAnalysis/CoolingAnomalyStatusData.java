package com.intel.console.server.bean.coolingAnalysis;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;
import java.sql.Timestamp;

public class CoolingAnomalyStatusData extends BaseBean {

    private static final long serialVersionUID = 415913634784622452L;

    private Date date;
    private Double dtavg;
    private Integer dtmax;
    private Integer dtmin;
    private int entityId;
    private Double tavg;
    private Integer tmax;
    private Integer tmin;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Double getDtavg() {
        return dtavg;
    }

    public void setDtavg(Double dtavg) {
        this.dtavg = dtavg;
    }

    public Integer getDtmax() {
        return dtmax;
    }

    public void setDtmax(Integer dtmax) {
        this.dtmax = dtmax;
    }

    public Integer getDtmin() {
        return dtmin;
    }

    public void setDtmin(Integer dtmin) {
        this.dtmin = dtmin;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Double getTavg() {
        return tavg;
    }

    public void setTavg(Double tavg) {
        this.tavg = tavg;
    }

    public Integer getTmax() {
        return tmax;
    }

    public void setTmax(Integer tmax) {
        this.tmax = tmax;
    }

    public Integer getTmin() {
        return tmin;
    }

    public void setTmin(Integer tmin) {
        this.tmin = tmin;
    }

}
