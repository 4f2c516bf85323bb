/*
 * Bean for a named shadow: its description, its room and shadow ids, and its cells as an array of
 * GridData.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class Shadow extends BaseBean {

    private static final long serialVersionUID = -563701272006969358L;

    private String desc;
    /**
     * The getter and setter pass this array reference straight through without copying, so callers
     * share it with the bean.
     */
    private GridData[] grids;
    private String name;
    /**
     * No setter is declared, so nothing in this class changes it from its default of 0.
     */
    private int roomId;
    private int shadowId;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public GridData[] getGrids() {
        return grids;
    }

    public void setGrids(GridData[] grids) {
        this.grids = grids;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getShadowId() {
        return shadowId;
    }

    public void setShadowId(int shadowId) {
        this.shadowId = shadowId;
    }
}
