package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Describes one rack in placement results: the rack id, name and path, the names of its row, room
 * and data center, the server model and count, and its power, space and weight figures. By name,
 * each of those three resources has a capacity, a total and a utilization value held in separate
 * fields. Nothing here computes one from the others, so they agree only if the code filling them
 * makes them agree.
 */
public class ServerPlacement extends BaseBean {

    private static final long serialVersionUID = -4540269721388079141L;

    /**
     * count is a long, unlike the int count in ServerPlacementDevice, so moving a value from here
     * into that field needs a cast.
     */
    private long count;
    private String dcName;
    private String model;
    /**
     * powerCapacity and totalDeratedPwr are longs while powerCapacityUtil is a double; this class
     * fixes no units for any of them.
     */
    private long powerCapacity;
    private double powerCapacityUtil;
    private int rackId;
    private String rackName;
    private String roomName;
    private String rowName;
    /**
     * spaceCapacity is an int but totalSize is a long, so comparing them widens the int to long.
     */
    private int spaceCapacity;
    /**
     * The utilization doubles carry no fixed scale here; whether 0.5 or 50 means half is decided
     * where they are set.
     */
    private double spaceCapacityUtil;
    private long totalDeratedPwr;
    private long totalSize;
    /**
     * The weight values are all doubles, including weightCapacity, unlike the whole-number power
     * and space capacities.
     */
    private double totalWeight;
    private double weightCapacity;
    private double weightCapacityUtil;
    /**
     * rackPath is held apart from rackName; nothing here derives one from the other.
     */
    private String rackPath;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public long getPowerCapacity() {
        return powerCapacity;
    }

    public void setPowerCapacity(long powerCapacity) {
        this.powerCapacity = powerCapacity;
    }

    public double getPowerCapacityUtil() {
        return powerCapacityUtil;
    }

    public void setPowerCapacityUtil(double powerCapacityUtil) {
        this.powerCapacityUtil = powerCapacityUtil;
    }

    public int getRackId() {
        return rackId;
    }

    public void setRackId(int rackId) {
        this.rackId = rackId;
    }

    public String getRackName() {
        return rackName;
    }

    public void setRackName(String rackName) {
        this.rackName = rackName;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getRowName() {
        return rowName;
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }

    public int getSpaceCapacity() {
        return spaceCapacity;
    }

    public void setSpaceCapacity(int spaceCapacity) {
        this.spaceCapacity = spaceCapacity;
    }

    public double getSpaceCapacityUtil() {
        return spaceCapacityUtil;
    }

    public void setSpaceCapacityUtil(double spaceCapacityUtil) {
        this.spaceCapacityUtil = spaceCapacityUtil;
    }

    public long getTotalDeratedPwr() {
        return totalDeratedPwr;
    }

    public void setTotalDeratedPwr(long totalDeratedPwr) {
        this.totalDeratedPwr = totalDeratedPwr;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public double getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(double totalWeight) {
        this.totalWeight = totalWeight;
    }

    public double getWeightCapacity() {
        return weightCapacity;
    }

    public void setWeightCapacity(double weightCapacity) {
        this.weightCapacity = weightCapacity;
    }

    public double getWeightCapacityUtil() {
        return weightCapacityUtil;
    }

    public void setWeightCapacityUtil(double weightCapacityUtil) {
        this.weightCapacityUtil = weightCapacityUtil;
    }

    public String getRackPath() {
        return rackPath;
    }

    public void setRackPath(String rackPath) {
        this.rackPath = rackPath;
    }
}
