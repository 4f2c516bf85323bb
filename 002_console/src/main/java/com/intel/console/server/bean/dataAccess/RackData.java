/*
 * Describes one rack: its identity, capacities, current temperature and power, several capacity
 * percentages, grid coordinates, description, path and a health flag. The percentage, temperature,
 * power and grid fields start at -1 instead of 0, and componentHealthy starts at true. Every
 * setter stores its value without range checks, so any double, including values above 100, can be
 * stored as a percentage. The six-argument constructor fills only identity, capacity, power
 * capacity, temperature and power, and leaves the rest at their initial values.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class RackData extends BaseBean {

    private static final long serialVersionUID = -3374405965568362335L;
    private int id;
    private boolean cabinetPDU;
    private String name;
    private int capacity;
    private int powerCapacity;
    private int weightCapacity;
    /**
     * Starts at -1.00 and keeps that value until its setter runs. The same holds for the four
     * percentage fields below.
     */
    private double powerCapPercentage = -1.00;
    private double spaceCapPercentage = -1.00;
    private double powerPeakPercentage = -1.00;
    private double powerDeratedPercentage = -1.00;
    private double weightCapPercentage = -1.00;
    /**
     * Starts at -1 under the no-argument constructor, but the six-argument constructor overwrites
     * it, and power, with its arguments.
     */
    private int temperature = -1;
    private int power = -1;
    /**
     * Grid coordinates are doubles that start at -1. Neither constructor sets them, so only
     * setGridX and setGridY change them.
     */
    private double gridX = -1;
    private double gridY = -1;
    private String desc;
    private String path;
    /**
     * Starts true, so a rack reads healthy unless setComponentHealthy(false) is called.
     */
    private boolean componentHealthy = true;

    /**
     * Leaves every field at its initial value: id, capacities and weightCapacity at 0, cabinetPDU
     * false, the -1 fields at -1, and name, desc and path null.
     */
    public RackData() {
    }

    /**
     * Example: new RackData(5, "R1", 42, 8000, 25, 3000) gives getTemperature() 25 and getPower()
     * 3000, while getPowerCapPercentage() is -1.0, getGridX() is -1.0, getWeightCapacity() is 0
     * and isCabinetPDU() is false.
     */
    public RackData(int id, String name, int capacity, int powerCapacity, int temperature, int power) {
        this.id = id;
        this.name = name;
        this.capacity = capacity;
        this.powerCapacity = powerCapacity;
        this.temperature = temperature;
        this.power = power;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getPowerCapacity() {
        return powerCapacity;
    }

    public void setPowerCapacity(int powerCapacity) {
        this.powerCapacity = powerCapacity;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public double getGridX() {
        return gridX;
    }

    public void setGridX(double gridX) {
        this.gridX = gridX;
    }

    public double getGridY() {
        return gridY;
    }

    public void setGridY(double gridY) {
        this.gridY = gridY;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getPowerCapPercentage() {
        return powerCapPercentage;
    }

    public void setPowerCapPercentage(double powerCapPercentage) {
        this.powerCapPercentage = powerCapPercentage;
    }

    public double getSpaceCapPercentage() {
        return spaceCapPercentage;
    }

    public void setSpaceCapPercentage(double spaceCapPercentage) {
        this.spaceCapPercentage = spaceCapPercentage;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public double getPowerPeakPercentage() {
        return powerPeakPercentage;
    }

    public void setPowerPeakPercentage(double powerPeakPercentage) {
        this.powerPeakPercentage = powerPeakPercentage;
    }

    public double getPowerDeratedPercentage() {
        return powerDeratedPercentage;
    }

    public void setPowerDeratedPercentage(double powerDeratedPercentage) {
        this.powerDeratedPercentage = powerDeratedPercentage;
    }

    public boolean isCabinetPDU() {
        return cabinetPDU;
    }

    public void setCabinetPDU(boolean cabinetPDU) {
        this.cabinetPDU = cabinetPDU;
    }

    public boolean isComponentHealthy() {
        return componentHealthy;
    }

    public void setComponentHealthy(boolean componentHealthy) {
        this.componentHealthy = componentHealthy;
    }

    public double getWeightCapPercentage() {
        return weightCapPercentage;
    }

    public void setWeightCapPercentage(double weightCapPercentage) {
        this.weightCapPercentage = weightCapPercentage;
    }

    public int getWeightCapacity() {
        return weightCapacity;
    }

    public void setWeightCapacity(int weightCapacity) {
        this.weightCapacity = weightCapacity;
    }
}
