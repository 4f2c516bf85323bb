package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * The life of one SSD: the percentage of its rated life left, the hours it has run and the days
 * left at the rate it has worn (null while it has not worn).
 */
public class SSDLifeData extends BaseBean {

    private static final long serialVersionUID = -5630432407262394216L;

    private int entityId;
    private String name;
    private String serialNumber;
    private String deviceModel;
    private int lifeLeft;
    private long powerOnHours;
    private Long remainingDays;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getLifeLeft() {
        return lifeLeft;
    }

    public void setLifeLeft(int lifeLeft) {
        this.lifeLeft = lifeLeft;
    }

    public long getPowerOnHours() {
        return powerOnHours;
    }

    public void setPowerOnHours(long powerOnHours) {
        this.powerOnHours = powerOnHours;
    }

    public Long getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(Long remainingDays) {
        this.remainingDays = remainingDays;
    }
}
