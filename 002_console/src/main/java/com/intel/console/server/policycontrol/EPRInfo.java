package com.intel.console.server.policycontrol;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

/**
 * One record of emergency power reduction (T_EPR_Record): a room with EPR on (entityId equal to
 * roomId), or a server of that room with the policy that EPR set on it (policyId 0 for none).
 */
public class EPRInfo extends BaseBean {

    private static final long serialVersionUID = -2206335581396402367L;

    private int roomId;
    private int entityId;
    private int policyId;
    private Date startDate;

    public EPRInfo() {
    }

    public EPRInfo(int roomId, int entityId, int policyId, Date startDate) {
        this.roomId = roomId;
        this.entityId = entityId;
        this.policyId = policyId;
        this.startDate = startDate;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getPolicyId() {
        return policyId;
    }

    public void setPolicyId(int policyId) {
        this.policyId = policyId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
