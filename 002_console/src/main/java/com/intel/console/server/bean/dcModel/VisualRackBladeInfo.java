/*
 * Bean for one blade drawn inside a rack device. It holds the blade's inlet temperature, power, id
 * and name, plus the block of grid cells it occupies, given as a start cell and a count along each
 * axis. All fields are independent and settable, and none is computed from another.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class VisualRackBladeInfo extends BaseBean {

    private static final long serialVersionUID = -1183662358352479806L;

    /**
     * Inlet temperature and power are ints, so only whole values can be carried.
     */
    private int inletTemp;
    private int power;
    private int id;
    private String name;
    /**
     * The start cell and counts are separate ints. Nothing here checks that the counts are
     * positive or that the blade fits within its device's grid.
     */
    private int gridCountX;
    private int gridCountY;
    private int startGridX;
    private int startGridY;

    public int getInletTemp() {
        return inletTemp;
    }

    public void setInletTemp(int inletTemp) {
        this.inletTemp = inletTemp;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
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

    public int getGridCountX() {
        return gridCountX;
    }

    public void setGridCountX(int gridCountX) {
        this.gridCountX = gridCountX;
    }

    public int getGridCountY() {
        return gridCountY;
    }

    public void setGridCountY(int gridCountY) {
        this.gridCountY = gridCountY;
    }

    public int getStartGridX() {
        return startGridX;
    }

    public void setStartGridX(int startGridX) {
        this.startGridX = startGridX;
    }

    public int getStartGridY() {
        return startGridY;
    }

    public void setStartGridY(int startGridY) {
        this.startGridY = startGridY;
    }
}
