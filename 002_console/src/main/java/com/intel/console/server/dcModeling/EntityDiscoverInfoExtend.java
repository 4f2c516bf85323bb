/*
 * Holds the data of an entity found by discovery, together with the SNMP version it answered to.
 * The data is read from an EntityDiscoverInfo once, in the constructor, and is then exposed only
 * through getters.
 */
package com.intel.console.server.dcModeling;

import com.intel.dcm.api.helpers.EntityDiscoverInfo;


public class EntityDiscoverInfoExtend {

    /**
     * There are no setters, so whatever the constructor assigns stays for the object's whole life.
     */
    private String address;
    private String assetTag;
    private String connectorName;
    private String deviceType;
    private String distinguishedName;
    private String model;
    private String name;
    private String nodeCaps;
    private String platformId;
    private String serialNumber;
    private String snmpVersion;

    /**
     * The discovered entity's data with the SNMP version it answered to.
     */
    public EntityDiscoverInfoExtend(EntityDiscoverInfo info, String snmpVersion) {
        // Each field takes the value the info object's getter returns at construction, so later
        // changes made to the info object do not reach this one.
        this.address = info.getAddress();
        this.assetTag = info.getAssetTag();
        this.connectorName = info.getConnectorName();
        this.deviceType = info.getDeviceType();
        this.model = info.getModel();
        this.nodeCaps = info.getNodeCaps();
        this.platformId = info.getPlatformId();
        this.snmpVersion = snmpVersion;
    }

    public String getAddress() {
        return address;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getNodeCaps() {
        return nodeCaps;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSnmpVersion() {
        return snmpVersion;
    }
}
