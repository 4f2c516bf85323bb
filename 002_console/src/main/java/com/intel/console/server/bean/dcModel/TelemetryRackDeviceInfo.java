/*
 * Bean for one device placed in a rack: its location, size, type, airflow, inlet and outlet
 * temperatures, id and name. Every field is a plain value with its own getter and setter. No
 * method derives one field from another, so any consistency between them, such as inlet against
 * outlet temperature, is left to whoever fills the bean.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class TelemetryRackDeviceInfo extends BaseBean {

    private static final long serialVersionUID = -453536096161465058L;

    private int airflow;
    private int loc;
    /**
     * A double, unlike the int location, so a fractional size can be held.
     */
    private double size;
    private String type;
    /**
     * Both temperatures are ints, so only whole-number values fit.
     */
    private int inletTemp;
    private int outletTemp;
    private int id;
    private String name;

    public int getAirflow() {
        return airflow;
    }

    public void setAirflow(int airflow) {
        this.airflow = airflow;
    }

    public int getLoc() {
        return loc;
    }

    public void setLoc(int loc) {
        this.loc = loc;
    }

    public double getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public int getInletTemp() {
        return inletTemp;
    }

    public void setInletTemp(int inletTemp) {
        this.inletTemp = inletTemp;
    }

    public int getOutletTemp() {
        return outletTemp;
    }

    public void setOutletTemp(int outletTemp) {
        this.outletTemp = outletTemp;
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

    public void setSize(double size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }
}
