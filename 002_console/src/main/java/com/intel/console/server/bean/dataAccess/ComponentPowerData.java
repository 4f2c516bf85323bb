/*
 * Holds one server's power reading at a point in time: the total and its split into CPU, memory,
 * fan, storage and other parts, all as double watts. Every field has a plain setter.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

/**
 * A server's power in watts by component; other is the server's power its components' sensors do
 * not account for.
 */
public class ComponentPowerData extends BaseBean {

    private static final long serialVersionUID = 2318270361537541215L;

    private int entityId;
    /**
     * The Date is kept by reference, so later changes to the object passed in show through
     * getTime.
     */
    private Date time;
    /**
     * The setters do not check that the parts add up to this total; whoever fills the bean must
     * keep any such relation.
     */
    private double totalPower;
    private double cpuPower;
    private double memoryPower;
    private double fanPower;
    private double storagePower;
    /**
     * This class does not derive it from the total and the other parts; it stays 0.0 until
     * setOtherPower is called.
     */
    private double otherPower;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public double getTotalPower() {
        return totalPower;
    }

    public void setTotalPower(double totalPower) {
        this.totalPower = totalPower;
    }

    public double getCpuPower() {
        return cpuPower;
    }

    public void setCpuPower(double cpuPower) {
        this.cpuPower = cpuPower;
    }

    public double getMemoryPower() {
        return memoryPower;
    }

    public void setMemoryPower(double memoryPower) {
        this.memoryPower = memoryPower;
    }

    public double getFanPower() {
        return fanPower;
    }

    public void setFanPower(double fanPower) {
        this.fanPower = fanPower;
    }

    public double getStoragePower() {
        return storagePower;
    }

    public void setStoragePower(double storagePower) {
        this.storagePower = storagePower;
    }

    public double getOtherPower() {
        return otherPower;
    }

    public void setOtherPower(double otherPower) {
        this.otherPower = otherPower;
    }
}
