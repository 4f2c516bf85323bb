/*
 * A plain data holder for a group's add or edit request: each field is private and is read and
 * written only through its getter and setter, with no checks, so any value is stored as given.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class AddEditGroupInfo extends BaseBean {

    private static final long serialVersionUID = 2657295301415323517L;

    private String description;
    /**
     * gridCol and gridRow are doubles, so a grid position may be fractional. Like the other
     * primitive fields, they read 0 until set.
     */
    private double gridCol;
    private double gridRow;
    /**
     * getId and setId pass the same array object, so a caller that changes its elements changes
     * this bean.
     */
    private int[] id;
    /**
     * The three Double weights start at -1.0 rather than null. Being boxed, they can also be set
     * to null, and their getters then return null.
     */
    private Double miscWeight = -1.0;
    private String name;
    private int originPos;
    private int parentId;
    private int power;
    private double pue;
    private int rackDir;
    private int rackType;
    private int rowOrientation;
    private int space;
    private int tenantOwnerId;
    private String type;
    private int usePduPwr;
    private Double weight = -1.0;
    private Double weightCapacity = -1.0;
    /**
     * The getter for this flag is isHasTenantOwner, which JavaBeans introspection reads as the
     * property hasTenantOwner.
     */
    private boolean hasTenantOwner;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getGridCol() {
        return gridCol;
    }

    public double getGridRow() {
        return gridRow;
    }

    public int[] getId() {
        return id;
    }

    public void setId(int[] id) {
        this.id = id;
    }

    /**
     * Returns -1.0 if setMiscWeight was never called.
     */
    public Double getMiscWeight() {
        return miscWeight;
    }

    public void setMiscWeight(Double miscWeight) {
        this.miscWeight = miscWeight;
    }

    public String getName() {
        return name;
    }

    public int getOriginPos() {
        return originPos;
    }

    public void setOriginPos(int originPos) {
        this.originPos = originPos;
    }

    public int getParentId() {
        return parentId;
    }

    public int getPower() {
        return power;
    }

    public double getPue() {
        return pue;
    }

    public int getRackDir() {
        return rackDir;
    }

    public int getRackType() {
        return rackType;
    }

    public void setRackType(int rackType) {
        this.rackType = rackType;
    }

    public int getRowOrientation() {
        return rowOrientation;
    }

    public void setRowOrientation(int rowOrientation) {
        this.rowOrientation = rowOrientation;
    }

    public int getSpace() {
        return space;
    }

    public int getTenantOwnerId() {
        return tenantOwnerId;
    }

    public String getType() {
        return type;
    }

    public int getUsePduPwr() {
        return usePduPwr;
    }

    public void setUsePduPwr(int usePduPwr) {
        this.usePduPwr = usePduPwr;
    }

    public Double getWeight() {
        return weight;
    }

    /**
     * Accepts null, and no range check is done, so any negative weight is stored as well.
     */
    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getWeightCapacity() {
        return weightCapacity;
    }

    public void setWeightCapacity(Double weightCapacity) {
        this.weightCapacity = weightCapacity;
    }

    public boolean isHasTenantOwner() {
        return hasTenantOwner;
    }

    public void setHasTenantOwner(boolean hasTenantOwner) {
        this.hasTenantOwner = hasTenantOwner;
    }

    public void setGridCol(double gridCol) {
        this.gridCol = gridCol;
    }

    public void setGridRow(double gridRow) {
        this.gridRow = gridRow;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setRackDir(int rackDir) {
        this.rackDir = rackDir;
    }

    public void setSpace(int space) {
        this.space = space;
    }

    public void setTenantOwnerId(int tenantOwnerId) {
        this.tenantOwnerId = tenantOwnerId;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * No bounds are checked: setPue(0.5) stores 0.5 and getPue returns it unchanged.
     */
    public void setPue(double pue) {
        this.pue = pue;
    }
}
