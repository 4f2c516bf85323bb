/*
 * Holds one group's location labels together with its space, power and weight figures. Every
 * figure is fixed by the constructor and read back through getters, and afterwards only the weight
 * available, capacity and used amounts can change. Nothing here computes one figure from another,
 * so the available and utilization values are exactly what the caller passed in. The group is
 * identified by groupId, with its location given both as the fullPath string and as the entityPath
 * array of Integer.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GroupData extends BaseBean {

    private static final long serialVersionUID = 2398404121659428678L;

    private String dc;
    private double maxContinuousSpaceAvailable;
    private String name;
    /**
     * The power amounts are whole numbers held as long, while the space and weight amounts are
     * double and spaceCapacity alone is an int.
     */
    private long powerAvailable;
    private long powerCapacity;
    private long powerUsed;
    private double powerUtilization;
    private String room;
    private String row;
    private double spaceAvailable;
    private int spaceCapacity;
    private double spaceUsed;
    private double spaceUtilization;
    private double weightAvailable;
    private double weightCapacity;
    private double weightUsed;
    private double weightUtilization;
    private int groupId;
    private String fullPath;
    private Integer[] entityPath;

    /**
     * Arguments are positional and come in a different order from the field declarations: location
     * and path first, then space, power and weight, each as capacity, used, available,
     * utilization, with maxContinuousSpaceAvailable between spaceAvailable and spaceUtilization.
     * Many neighbours share a type, so swapping two of them still compiles.
     */
    public GroupData(int groupId, String dc, String room, String row, String name, String fullPath, Integer[] entityPath, int spaceCapacity, double spaceUsed, double spaceAvailable, double maxContinuousSpaceAvailable, double spaceUtilization, long powerCapacity, long powerUsed, long powerAvailable, double powerUtilization, double weightCapacity, double weightUsed, double weightAvailable, double weightUtilization) {
        this.groupId = groupId;
        this.dc = dc;
        this.room = room;
        this.row = row;
        this.name = name;
        this.fullPath = fullPath;
        // The caller's array is stored as is and getEntityPath returns that same array, so element
        // changes made on either side show on the other.
        this.entityPath = entityPath;
        this.spaceCapacity = spaceCapacity;
        this.spaceUsed = spaceUsed;
        this.spaceAvailable = spaceAvailable;
        this.maxContinuousSpaceAvailable = maxContinuousSpaceAvailable;
        this.spaceUtilization = spaceUtilization;
        this.powerCapacity = powerCapacity;
        this.powerUsed = powerUsed;
        this.powerAvailable = powerAvailable;
        this.powerUtilization = powerUtilization;
        this.weightCapacity = weightCapacity;
        this.weightUsed = weightUsed;
        this.weightAvailable = weightAvailable;
        this.weightUtilization = weightUtilization;
    }

    public String getDc() {
        return dc;
    }

    public double getMaxContinuousSpaceAvailable() {
        return maxContinuousSpaceAvailable;
    }

    public String getName() {
        return name;
    }

    public long getPowerAvailable() {
        return powerAvailable;
    }

    public long getPowerCapacity() {
        return powerCapacity;
    }

    public long getPowerUsed() {
        return powerUsed;
    }

    public double getPowerUtilization() {
        return powerUtilization;
    }

    public String getRoom() {
        return room;
    }

    public String getRow() {
        return row;
    }

    public double getSpaceAvailable() {
        return spaceAvailable;
    }

    public int getSpaceCapacity() {
        return spaceCapacity;
    }

    public double getSpaceUsed() {
        return spaceUsed;
    }

    public double getSpaceUtilization() {
        return spaceUtilization;
    }

    public double getWeightAvailable() {
        return weightAvailable;
    }

    public double getWeightCapacity() {
        return weightCapacity;
    }

    public double getWeightUsed() {
        return weightUsed;
    }

    public double getWeightUtilization() {
        return weightUtilization;
    }

    /**
     * These weight setters leave weightUtilization and every other field untouched, so a caller
     * that changes the weight amounts keeps the utilization value consistent itself.
     */
    public void setWeightAvailable(double weightAvailable) {
        this.weightAvailable = weightAvailable;
    }

    public void setWeightCapacity(double weightCapacity) {
        this.weightCapacity = weightCapacity;
    }

    public void setWeightUsed(double weightUsed) {
        this.weightUsed = weightUsed;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getFullPath() {
        return fullPath;
    }

    public Integer[] getEntityPath() {
        return entityPath;
    }
}
