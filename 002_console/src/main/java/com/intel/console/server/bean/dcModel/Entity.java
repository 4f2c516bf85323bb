/*
 * Describes a generic entity with a name, an id, type strings, a model, a rack type, a connector,
 * a description, customized info and a health-capability flag. It shares several field names with
 * Device, among them customizedInfo, entityType, deviceType and hasHealthCap, but it is a separate
 * class, and nothing here copies values between the two. All accessors store and return values
 * unchanged.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class Entity extends BaseBean {

    private static final long serialVersionUID = 1591660274471226699L;

    private String connector;
    private String customizedInfo;
    /**
     * entityType, type and deviceType are three separate strings, so setting one has no effect on
     * the others.
     */
    private String entityType;
    private String name;
    /**
     * id and rackType are primitive ints, so they read 0 until set, and their setters accept any
     * int, including negatives.
     */
    private int id;
    private String model;
    private int rackType;
    private String type;
    private String description;
    /**
     * Defaults to false. The isHasHealthCap getter follows the JavaBeans boolean naming rule, so
     * bean tools see a property named hasHealthCap.
     */
    private boolean hasHealthCap;
    private String deviceType;

    public String getConnector() {
        return connector;
    }

    public String getCustomizedInfo() {
        return customizedInfo;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getRackType() {
        return rackType;
    }

    public void setRackType(int rackType) {
        this.rackType = rackType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public void setCustomizedInfo(String customizedInfo) {
        this.customizedInfo = customizedInfo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isHasHealthCap() {
        return hasHealthCap;
    }

    public void setHasHealthCap(boolean hasHealthCap) {
        this.hasHealthCap = hasHealthCap;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
