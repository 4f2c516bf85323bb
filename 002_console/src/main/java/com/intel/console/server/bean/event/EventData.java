package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;
import java.util.Date;

public class EventData extends BaseBean {

    private static final long serialVersionUID = 4505365950992748140L;

    private String assetTag;
    private String bmcMacAddress;
    private String chassis;
    private int condition;
    private int currentValue;
    private int customEventId;
    private String dc;
    private String description;
    private String deviceType;
    private String entityDesc;
    private int entityId;
    private String entityName;
    private String eventType;
    private String faultComponent;
    private String faultStatus;
    private String fullPath;
    private int id;
    private Integer notificationId;
    private String rack;
    private boolean returnToNormal;
    private String room;
    private String row;
    private String serialNumber;
    private int severity;
    private String snmpMsg;
    private int threshold;
    private Date timestamp;
    private boolean snmpEvent;
    private boolean loginSplit;
    private int originEventType;
    private String entityType;
    private Integer[] entityPath;

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public String getBmcMacAddress() {
        return bmcMacAddress;
    }

    public String getChassis() {
        return chassis;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public int getCustomEventId() {
        return customEventId;
    }

    public String getDc() {
        return dc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getFaultComponent() {
        return faultComponent;
    }

    public String getFaultStatus() {
        return faultStatus;
    }

    public String getFullPath() {
        return fullPath;
    }

    public int getId() {
        return id;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public String getRack() {
        return rack;
    }

    public boolean getReturnToNormal() {
        return returnToNormal;
    }

    public String getRoom() {
        return room;
    }

    public String getRow() {
        return row;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getSeverity() {
        return severity;
    }

    public String getSnmpMsg() {
        return snmpMsg;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSnmpEvent() {
        return snmpEvent;
    }

    public boolean isLoginSplit() {
        return loginSplit;
    }

    public void setLoginSplit(boolean loginSplit) {
        this.loginSplit = loginSplit;
    }

    public int getOriginEventType() {
        return originEventType;
    }

    public void setOriginEventType(int originEventType) {
        this.originEventType = originEventType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(Integer[] entityPath) {
        this.entityPath = entityPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
