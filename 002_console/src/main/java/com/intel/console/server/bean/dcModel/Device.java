/*
 * Describes one device as a mutable bean, with identity, network address, firmware and version
 * strings, status fields, grouping and operating-system details, each behind a plain getter and
 * setter. The getters return the stored references directly, so a map, array, IpString or Date
 * passed to a setter stays shared with the caller. clone returns a Device produced by the
 * inherited clone, so code can change a copy instead of the instance it was given.
 */
package com.intel.console.server.bean.dcModel;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.IpString;
import java.util.Map;

/**
 * The Cloneable marker is what lets Object.clone copy an instance rather than throw
 * CloneNotSupportedException, and clone below depends on it.
 */
public class Device extends BaseBean implements Cloneable {

    /**
     * Used by Java serialization to match a stored or transmitted Device against this class.
     * Changing it makes data written under the old value unreadable.
     */
    private static final long serialVersionUID = -2855913326818042589L;

    private String assetTag;
    private String biosVersion;
    private String bmcVersion;
    private String capability;
    /**
     * Status values are free strings, and setters store whatever they are given, including null,
     * with no check against a fixed set.
     */
    private String commStatus;
    private String customConsoleURL;
    /**
     * Holds the given Map reference itself, and it is null until setCustomValues is called.
     */
    private Map<String,String> customValues;
    private String customizedInfo;
    /**
     * A primitive int, so an unset value is 0 and cannot be told apart from a real zero.
     */
    private int deratedPower;
    private String description;
    private int deviceId;
    /**
     * This numeric code, the firmwareUpdateResultMsg text and the firmwareUpdateStatus flag are
     * set independently, so nothing in this class keeps the three consistent.
     */
    private int firmwareUpdateResult;
    private String firmwareUpdateResultMsg;
    private String fullGroup;
    private String group;
    /**
     * Stored as an IpString object rather than a plain String, and the getter hands back this same
     * object.
     */
    private IpString ipAddress;
    private String meVersion;
    private String model;
    private String name;
    private String powerStatus;
    private String protocol;
    private String rawCapability;
    private String sdrVersion;
    private String type;
    /**
     * The boolean flags default to false until their setters are called.
     */
    private boolean firmwareUpdateStatus;
    private boolean hasHealthCap;
    private String osType;
    private String unhealthyDesc;
    private String bmcGuid;
    /**
     * Kept apart from customConsoleURL. Both are set and read independently, and nothing here
     * chooses one over the other.
     */
    private String consoleURL;
    private String deviceType;
    /**
     * An array of boxed Integers, so individual elements may be null. The getter and setter share
     * the array itself rather than copying it.
     */
    private Integer[] entityPath;
    private String entityType;
    /**
     * Date is mutable, and the getter returns this same instance, so changing the returned Date
     * changes the device's stored time.
     */
    private Date latestTime;
    /**
     * A plain String, separate from the IpString ipAddress field, and no code in this class links
     * the two.
     */
    private String osAddress;
    private String osUsername;
    private String processorType;

    public String getAssetTag() {
        return assetTag;
    }

    public String getBiosVersion() {
        return biosVersion;
    }

    public String getBmcVersion() {
        return bmcVersion;
    }

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public String getCommStatus() {
        return commStatus;
    }

    public void setCommStatus(String commStatus) {
        this.commStatus = commStatus;
    }

    public String getCustomConsoleURL() {
        return customConsoleURL;
    }

    public Map<String,String> getCustomValues() {
        return customValues;
    }

    public void setCustomValues(Map<String,String> customValues) {
        this.customValues = customValues;
    }

    public String getCustomizedInfo() {
        return customizedInfo;
    }

    public int getDeratedPower() {
        return deratedPower;
    }

    public String getDescription() {
        return description;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getFirmwareUpdateResult() {
        return firmwareUpdateResult;
    }

    public String getFirmwareUpdateResultMsg() {
        return firmwareUpdateResultMsg;
    }

    public String getFullGroup() {
        return fullGroup;
    }

    public void setFullGroup(String fullGroup) {
        this.fullGroup = fullGroup;
    }

    public String getGroup() {
        return group;
    }

    public IpString getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpString ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMeVersion() {
        return meVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public String getPowerStatus() {
        return powerStatus;
    }

    public void setPowerStatus(String powerStatus) {
        this.powerStatus = powerStatus;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getRawCapability() {
        return rawCapability;
    }

    public void setRawCapability(String rawCapability) {
        this.rawCapability = rawCapability;
    }

    public String getSdrVersion() {
        return sdrVersion;
    }

    public String getType() {
        return type;
    }

    public boolean isFirmwareUpdateStatus() {
        return firmwareUpdateStatus;
    }

    public void setFirmwareUpdateStatus(boolean firmwareUpdateStatus) {
        this.firmwareUpdateStatus = firmwareUpdateStatus;
    }

    public boolean isHasHealthCap() {
        return hasHealthCap;
    }

    public void setHasHealthCap(boolean hasHealthCap) {
        this.hasHealthCap = hasHealthCap;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getUnhealthyDesc() {
        return unhealthyDesc;
    }

    public void setUnhealthyDesc(String unhealthyDesc) {
        this.unhealthyDesc = unhealthyDesc;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public void setBiosVersion(String biosVersion) {
        this.biosVersion = biosVersion;
    }

    public String getBmcGuid() {
        return bmcGuid;
    }

    public void setBmcGuid(String bmcGuid) {
        this.bmcGuid = bmcGuid;
    }

    public void setBmcVersion(String bmcVersion) {
        this.bmcVersion = bmcVersion;
    }

    public String getConsoleURL() {
        return consoleURL;
    }

    public void setConsoleURL(String consoleURL) {
        this.consoleURL = consoleURL;
    }

    public void setCustomConsoleURL(String customConsoleURL) {
        this.customConsoleURL = customConsoleURL;
    }

    public void setCustomizedInfo(String customizedInfo) {
        this.customizedInfo = customizedInfo;
    }

    public void setDeratedPower(int deratedPower) {
        this.deratedPower = deratedPower;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(Integer[] entityPath) {
        this.entityPath = entityPath;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setFirmwareUpdateResult(int firmwareUpdateResult) {
        this.firmwareUpdateResult = firmwareUpdateResult;
    }

    public void setFirmwareUpdateResultMsg(String firmwareUpdateResultMsg) {
        this.firmwareUpdateResultMsg = firmwareUpdateResultMsg;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Date getLatestTime() {
        return latestTime;
    }

    public void setLatestTime(Date latestTime) {
        this.latestTime = latestTime;
    }

    public void setMeVersion(String meVersion) {
        this.meVersion = meVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOsAddress() {
        return osAddress;
    }

    public void setOsAddress(String osAddress) {
        this.osAddress = osAddress;
    }

    public String getOsUsername() {
        return osUsername;
    }

    public void setOsUsername(String osUsername) {
        this.osUsername = osUsername;
    }

    public String getProcessorType() {
        return processorType;
    }

    public void setProcessorType(String processorType) {
        this.processorType = processorType;
    }

    public void setSdrVersion(String sdrVersion) {
        this.sdrVersion = sdrVersion;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Narrows the return type to Device so callers need no cast. Object.clone copies fields by
     * reference, so if the inherited clone is Object's, customValues, entityPath, ipAddress and
     * latestTime are shared between the original and the copy. Assign new instances to them before
     * mutating either side.
     */
    @Override
    public Device clone() {
        // Because this class is Cloneable, CloneNotSupportedException is not expected here. It is
        // rethrown as AssertionError, an unchecked error, so clone declares no checked exception.
        try {
            return (Device) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
