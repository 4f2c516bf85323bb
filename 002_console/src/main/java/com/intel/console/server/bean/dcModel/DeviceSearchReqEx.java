/*
 * Extends DeviceSearchReq with more search criteria, each a private field exposed through a getter
 * and, for most of them, a setter that stores the value as given.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DeviceSearchReqEx extends DeviceSearchReq {

    private static final long serialVersionUID = 3907979989762033419L;

    private String assetTag;
    private String capability;
    private String communicationStatus;
    /**
     * getCustomConditions returns the array object itself, or null while it is unset.
     */
    private DeviceCustomSearchReq[] customConditions;
    private int dashboard;
    private String description;
    private String deviceModel;
    /**
     * The String array is handed out by reference and is null until it is assigned.
     */
    private String[] deviceType;
    private String healthStatus;
    private String inHierarchy;
    /**
     * logicalGroupId is the only int field in this class with a setter.
     */
    private int logicalGroupId;
    private String managedStatus;
    private String monitoringStatus;
    private String noCapabilityType;
    private String powerStatus;
    /**
     * warrantyDays starts at -1 instead of 0, while dashboard and logicalGroupId start at 0 and
     * every String at null.
     */
    private int warrantyDays = -1;

    public String getAssetTag() {
        return assetTag;
    }

    public String getCapability() {
        return capability;
    }

    public String getCommunicationStatus() {
        return communicationStatus;
    }

    public DeviceCustomSearchReq[] getCustomConditions() {
        return customConditions;
    }

    public int getDashboard() {
        return dashboard;
    }

    public String getDescription() {
        return description;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String[] getDeviceType() {
        return deviceType;
    }


    public String getHealthStatus() {
        return healthStatus;
    }

    public String getInHierarchy() {
        return inHierarchy;
    }

    public int getLogicalGroupId() {
        return logicalGroupId;
    }

    public void setLogicalGroupId(int logicalGroupId) {
        this.logicalGroupId = logicalGroupId;
    }

    public String getManagedStatus() {
        return managedStatus;
    }

    public String getMonitoringStatus() {
        return monitoringStatus;
    }

    public String getNoCapabilityType() {
        return noCapabilityType;
    }

    public String getPowerStatus() {
        return powerStatus;
    }

    /**
     * A fresh instance returns -1.
     */
    public int getWarrantyDays() {
        return warrantyDays;
    }

    /**
     * The setters store the reference or value directly, with no trimming or validation, so an
     * empty string stays empty rather than turning into null.
     */
    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public void setCommunicationStatus(String communicationStatus) {
        this.communicationStatus = communicationStatus;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }


    public void setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
    }

    public void setInHierarchy(String inHierarchy) {
        this.inHierarchy = inHierarchy;
    }

    public void setManagedStatus(String managedStatus) {
        this.managedStatus = managedStatus;
    }

    public void setMonitoringStatus(String monitoringStatus) {
        this.monitoringStatus = monitoringStatus;
    }

    public void setNoCapabilityType(String noCapabilityType) {
        this.noCapabilityType = noCapabilityType;
    }

    /**
     * null and "" are kept here as different values.
     */
    public void setPowerStatus(String powerStatus) {
        this.powerStatus = powerStatus;
    }
}
