/*
 * Records one disk: byte capacity, a date, model, firmware version, serial number, rotation rate,
 * sector size, capacity text and an entity id. All values are stored as given, and nothing here
 * derives userCapacity from capacityByte or checks that the two agree.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import java.util.Date;

public class Disk extends BaseBean {

    private static final long serialVersionUID = -2289577761203898182L;

    /**
     * A long, so byte counts above the int limit of 2,147,483,647 fit. For example,
     * 4,000,000,000,000 bytes would overflow an int but not this field.
     */
    private long capacityByte;
    /**
     * The getter returns the stored Date itself, so altering the returned object alters this
     * record.
     */
    private Date date;
    private String deviceModel;
    /**
     * A primitive int that reads 0 until setEntityId is called.
     */
    private int entityId;
    private String firmwareVersion;
    private String rotationRate;
    private String sectorSize;
    private String serialNumber;
    private String userCapacity;

    public long getCapacityByte() {
        return capacityByte;
    }

    public void setCapacityByte(long capacityByte) {
        this.capacityByte = capacityByte;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getRotationRate() {
        return rotationRate;
    }

    public void setRotationRate(String rotationRate) {
        this.rotationRate = rotationRate;
    }

    public String getSectorSize() {
        return sectorSize;
    }

    public void setSectorSize(String sectorSize) {
        this.sectorSize = sectorSize;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getUserCapacity() {
        return userCapacity;
    }

    public void setUserCapacity(String userCapacity) {
        this.userCapacity = userCapacity;
    }
}
