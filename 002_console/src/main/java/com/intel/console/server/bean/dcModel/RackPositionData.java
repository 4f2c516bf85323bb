package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Describes one rack placed in a room: its id, name, x and y position, dir value, size, path, row
 * id, a cabinetPDU flag and an array of connection ids. The five-argument constructor fills only
 * id, name, position and dir. That leaves size and rowId at 0, path and connections null and
 * cabinetPDU false until their setters run. All fields are plain values with no checks.
 */
public class RackPositionData extends BaseBean {

    private static final long serialVersionUID = 3963765045655030560L;

    /**
     * dir is a plain int; nothing here limits its range.
     */
    private int dir;
    private int id;
    private double x;
    private double y;
    private boolean cabinetPDU;
    /**
     * Holds boxed Integer elements, so entries may be null; the array is shared with whoever set
     * it.
     */
    private Integer[] connections;
    private String name;
    private int size;
    private String path;
    private int rowId;

    public RackPositionData() {
    }

    public RackPositionData(int id, String name, double x, double y, int dir) {
        this.id = id;
        this.name = name;
        this.x = x;
        this.y = y;
        this.dir = dir;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public boolean isCabinetPDU() {
        return cabinetPDU;
    }

    public void setCabinetPDU(boolean cabinetPDU) {
        this.cabinetPDU = cabinetPDU;
    }

    public Integer[] getConnections() {
        return connections;
    }

    public void setConnections(Integer[] connections) {
        this.connections = connections;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }
}
