/*
 * Bean for one device drawn in a rack view. It holds grid dimensions, location, size, type,
 * monitoring flag, power, inlet temperature, identity strings and its blades as
 * VisualRackBladeInfo entries. Each field is set and read on its own. bladeNum is stored apart
 * from the blades array and nothing here keeps the two equal, so code that changes one has to
 * update the other itself if they are to agree.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class VisualRackDeviceInfo extends BaseBean {

    private static final long serialVersionUID = 1501408371357625184L;

    /**
     * Whole-cell grid dimensions, kept independent of the double size field; neither is computed
     * from the other.
     */
    private int gridCountX;
    private int gridCountY;
    private int id;
    private int loc;
    private double size;
    private String type;
    /**
     * Not tied to blades.length; for example, setting 4 here leaves the array untouched.
     */
    private int bladeNum;
    /**
     * This array reference is passed through in both directions without copying, and it stays null
     * until setBlades is called.
     */
    private VisualRackBladeInfo[] blades;
    private int inletTemp;
    /**
     * Defaults to false until setMonitored is called.
     */
    private boolean monitored;
    private int power;
    private String assetTag;
    /**
     * A free-form string that this class neither parses nor checks.
     */
    private String capabilities;
    private String model;
    private String name;

    public int getGridCountX() {
        return gridCountX;
    }

    public int getGridCountY() {
        return gridCountY;
    }

    public int getId() {
        return id;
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

    public int getBladeNum() {
        return bladeNum;
    }

    public void setBladeNum(int bladeNum) {
        this.bladeNum = bladeNum;
    }

    public VisualRackBladeInfo[] getBlades() {
        return blades;
    }

    public void setBlades(VisualRackBladeInfo[] blades) {
        this.blades = blades;
    }

    public int getInletTemp() {
        return inletTemp;
    }

    public void setInletTemp(int inletTemp) {
        this.inletTemp = inletTemp;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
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

    public void setGridCountX(int gridCountX) {
        this.gridCountX = gridCountX;
    }

    public void setGridCountY(int gridCountY) {
        this.gridCountY = gridCountY;
    }
}
