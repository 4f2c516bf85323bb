/*
 * Holds one entity's latest query results together with its descriptive, device, capping,
 * placement and inventory attributes, filled through setters and read back through getters. Every
 * accessor stores or returns its field directly, with no checks or conversion, so each value comes
 * back exactly as it was set. Primitive int fields read 0 until set. Boolean, Integer, Date,
 * String, array and object fields read null, so a wrapper field can show "unset" where an int
 * cannot. The four counters near the top hold tallies that sit beside the per-entity data.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.NoLinkFilter;

import java.util.Date;

public class GetLatestEntityDataResponse extends BaseBean {
    /**
     * Java serialization compares this id when reading an object back, so changing it makes
     * previously serialized instances of this class fail to deserialize.
     */
    private static final long serialVersionUID = 4945815179507837936L;
    private int entityId;
    /**
     * Held by reference: setData and getData neither copy nor check the array, so null or an empty
     * array passes through unchanged, and later writes to the caller's array show up here.
     */
    private QueryData[] data;
    private String entityName;
    private String entityDescription;
    private String ipAddress;
    private String assetTag;
    private String deviceType;
    private String deviceModel;
    private String protocol;
    private String capacity;
    private String deratedPower;
    private String entityType;
    private String origDeviceType;
    private int usePDUPwr;
    private String connector;
    private int eprAction;
    private String multiplier;
    private String externalLink;
    // FanSpeedModel related
    private Boolean fanSpeedModelStatus = null;
    /**
     * Stored by reference, unlike the Date setters in the trending beans, which copy. Mutating the
     * Date passed in therefore changes what this bean returns.
     */
    private Date fanSpeedModelBuiltTime = null;
    //owner info
    private String owner;
    /**
     * Integer rather than int, so the row reads null until set, and setGridRow(null) clears it
     * again. A 0 here is a real value, not the unset state.
     */
    private Integer gridRow = null;
    private Integer gridCol = null;

    private int location;
    /**
     * These "= null" initializers match the default for reference fields and change no behaviour.
     */
    private String firmwareVersion = null;
    private String connectorName = null;
    private String nodeStatus;
    private String customizedMgmtConsoleURL = null;
    /**
     * A nested bean returned by reference, so edits made through getInventory() alter this
     * response's content.
     */
    private InventoryData inventory;
    // Uses to record the total,disconnected, out of group & not being monitered data
    private int total;
    private int disconnected;
    private int notInHierarchy;
    private int notBeingMonitered;
    
    /**
     * Returns null when no row was set, so assigning the result to an int throws
     * NullPointerException on unboxing.
     */
    public Integer getGridRow() {
        return gridRow;
    }

    public void setGridRow(Integer gridRow) {
        this.gridRow = gridRow;
    }

    /**
     * Same null rule as getGridRow: check before unboxing.
     */
    public Integer getGridCol() {
        return gridCol;
    }

    public void setGridCol(Integer gridCol) {
        this.gridCol = gridCol;
    }
    
    /**
     * Returns the stored count as is. A setter may store a negative value, since none is rejected.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getDisconnected() {
        return disconnected;
    }

    public void setDisconnected(int disconnected) {
        this.disconnected = disconnected;
    }
    
    public int getNotInHierarchy() {
        return notInHierarchy;
    }

    public void setNotInHierarchy(int notInHierarchy) {
        this.notInHierarchy = notInHierarchy;
    }
    
    public int getNotBeingMonitered() {
        return notBeingMonitered;
    }

    public void setNotBeingMonitered(int notBeingMonitered) {
        this.notBeingMonitered = notBeingMonitered;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getDeratedPower() {
        return deratedPower;
    }

    public void setDeratedPower(String deratedPower) {
        this.deratedPower = deratedPower;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public QueryData[] getData() {
        return data;
    }

    public void setData(QueryData[] data) {
        this.data = data;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityDescription() {
        return entityDescription;
    }

    public void setEntityDescription(String entityDescription) {
        this.entityDescription = entityDescription;
    }

    /**
     * Declared mid-class but still initialized with the other fields before any constructor runs,
     * so their position has no effect on state.
     */
    private int estimatorCapability;
    private int outletMonitor;
    private String pwrEstimator;
    private String mgmtConsoleURL;
    private String mgmtProcessorType;

    public String getEntityType() {
        return entityType;
    }
    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
    public int getEstimatorCapability() {
        return estimatorCapability;
    }
    public void setEstimatorCapability(int estimatorCapability) {
        this.estimatorCapability = estimatorCapability;
    }
    public int getUsePDUPwr() {
        return usePDUPwr;
    }
    public void setUsePDUPwr(int usePDUPwr) {
        this.usePDUPwr = usePDUPwr;
    }
    public int getOutletMonitor() {
        return outletMonitor;
    }
    public void setOutletMonitor(int outletMonitor) {
        this.outletMonitor = outletMonitor;
    }

    public String getPwrEstimator() {
        return pwrEstimator;
    }

    public void setPwrEstimator(String pwrEstimator) {
        this.pwrEstimator = pwrEstimator;
    }

    public String getMgmtConsoleURL() {
        return mgmtConsoleURL;
    }

    public void setMgmtConsoleURL(String mgmtConsoleURL) {
        this.mgmtConsoleURL = mgmtConsoleURL;
    }

    public String getMgmtProcessorType() {
        return mgmtProcessorType;
    }

    public void setMgmtProcessorType(String mgmtProcessorType) {
        this.mgmtProcessorType = mgmtProcessorType;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public String getOrigDeviceType() {
        return origDeviceType;
    }

    public void setOrigDeviceType(String origDeviceType) {
        this.origDeviceType = origDeviceType;
    }

    public int getEprAction() {
        return eprAction;
    }

    public void setEprAction(int eprAction) {
        this.eprAction = eprAction;
    }

    // dynamic capping related
    private String originalCaps;
    /**
     * An int that defaults to 0 until setCapDisabled runs. Any value is accepted.
     */
    private int capDisabled;
    public String getOriginalCaps() {
        return originalCaps;
    }
    public void setOriginalCaps(String originalCaps) {
        this.originalCaps = originalCaps;
    }
    public int getCapDisabled() {
        return capDisabled;
    }
    public void setCapDisabled(int capDisabled) {
        this.capDisabled = capDisabled;
    }

    public void setMultiplier(String multiplier) {
        this.multiplier = multiplier;
    }

    public String getMultiplier() {
        return multiplier;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    /**
     * Can return null when the status was never set, so "if (getFanSpeedModelStatus())" throws
     * NullPointerException in that case.
     */
    public Boolean getFanSpeedModelStatus() {
        return fanSpeedModelStatus;
    }

    public void setFanSpeedModelStatus(Boolean fanSpeedModelStatus) {
        this.fanSpeedModelStatus = fanSpeedModelStatus;
    }

    /**
     * Returns the stored Date instance, so a caller that changes it changes this bean.
     */
    public Date getFanSpeedModelBuiltTime() {
        return fanSpeedModelBuiltTime;
    }

    public void setFanSpeedModelBuiltTime(Date fanSpeedModelBuiltTime) {
        this.fanSpeedModelBuiltTime = fanSpeedModelBuiltTime;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    @NoLinkFilter
    public String getCustomizedMgmtConsoleURL() {
        return this.customizedMgmtConsoleURL;
    }

    public void setCustomizedMgmtConsoleURL(String customizedMgmtConsoleURL) {
        this.customizedMgmtConsoleURL = customizedMgmtConsoleURL;
    }

    /**
     * Returns null until setInventory runs.
     */
    public InventoryData getInventory() {
        return inventory;
    }

    public void setInventory(InventoryData inventory) {
        this.inventory = inventory;
    }

}
