/*
 * Describes one rack placed in a room: its id, name, size, grid coordinates, whether it has a
 * cabinet PDU and the row it belongs to. Every field is filled through setters after no-argument
 * construction, and no field is tied to another.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class RoomRackInfo extends BaseBean {

    private static final long serialVersionUID = -4209697172823615163L;

    private int id;
    private boolean cabinetPDU;
    /**
     * rowId and row are separate fields with their own setters, so setting one leaves the other
     * unchanged and the two can disagree.
     */
    private int rowId;
    private double size;
    private double grid_x;
    private double grid_y;
    private String name;
    private String row;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isCabinetPDU() {
        return cabinetPDU;
    }

    public void setCabinetPDU(boolean cabinetPDU) {
        this.cabinetPDU = cabinetPDU;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getGrid_x() {
        return grid_x;
    }

    public void setGrid_x(double grid_x) {
        this.grid_x = grid_x;
    }

    public double getGrid_y() {
        return grid_y;
    }

    public void setGrid_y(double grid_y) {
        this.grid_y = grid_y;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }
}
