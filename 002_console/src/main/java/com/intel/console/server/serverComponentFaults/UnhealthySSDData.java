/*
 * A holder for one SMART attribute of one SSD, filled by its setters and read by
 * ExportUnhealthySSD, which prints the value, threshold and raw value as integers next to the name
 * looked up from entityId.
 */
package com.intel.console.server.serverComponentFaults;

public class UnhealthySSDData {

    private String attribute;
    /**
     * The management server's id of the server holding the SSD, which ExportUnhealthySSD uses to
     * fetch the server's name.
     */
    private int entityId;
    private long rawValue;
    private String serialNumber;
    private long threshold;
    private long value;

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public long getRawValue() {
        return rawValue;
    }

    public void setRawValue(long rawValue) {
        this.rawValue = rawValue;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
