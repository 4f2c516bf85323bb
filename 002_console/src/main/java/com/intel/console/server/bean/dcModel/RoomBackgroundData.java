package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Carries the background setup of one room: an image file as bytes with its name, grid and size
 * scale values, bounds, an origin position, a set point and several sets of numeric parameters.
 * The class only stores these; every value passes through a getter and setter with no validation
 * or arithmetic. Any relation between the groups, such as between the bounds and the points, holds
 * only if the code filling the object keeps it. snapshotId and needFile have getters only.
 */
public class RoomBackgroundData extends BaseBean {

    private static final long serialVersionUID = 2594730424682256026L;

    /**
     * a1 to a3 and b1 to b3 are six independent doubles; nothing here relates them to x1 to x3 or
     * y1 to y3.
     */
    private double a1;
    private double a2;
    private double a3;
    private double b1;
    private double b2;
    private double b3;
    /**
     * Raw bytes of the file; no size limit or format check happens here.
     */
    private byte[] file;
    /**
     * grid_height, meter_size and u_size are scale values kept as doubles; this class applies no
     * unit conversion and accepts zero or negative values.
     */
    private double grid_height;
    /**
     * h00 to h22 are named by row then column, as the nine cells of a 3x3 grid; each is stored
     * separately and no matrix is built from them here.
     */
    private double h00;
    private double h01;
    private double h02;
    private double h10;
    private double h11;
    private double h12;
    private double h20;
    private double h21;
    private double h22;
    private double meter_size;
    /**
     * roomId, setPoint and snapshotId are ints that default to 0.
     */
    private int roomId;
    /**
     * setPoint is an int, so fractional values cannot be stored in it.
     */
    private int setPoint;
    private int snapshotId;
    private double u_size;
    /**
     * By name, x1 to x3 and y1 to y3 pair up as three points such as (x1, y1), but each is stored
     * as a separate field.
     */
    private double x1;
    private double x2;
    private double x3;
    private double y1;
    private double y2;
    private double y3;
    /**
     * needFile has a getter but no setter, so through these accessors it stays false.
     */
    private boolean needFile;
    private String fileName;
    /**
     * maxX, maxY, minX and minY are independent; no check keeps min below max.
     */
    private double maxX;
    private double maxY;
    private double minX;
    private double minY;
    /**
     * originPos is a plain int, and no range is enforced on it here.
     */
    private int originPos;
    /**
     * r00 to r22 follow the same row-column naming as h00 to h22 and are likewise stored as nine
     * unrelated doubles.
     */
    private double r00;
    private double r01;
    private double r02;
    private double r10;
    private double r11;
    private double r12;
    private double r20;
    private double r21;
    private double r22;

    public double getA1() {
        return a1;
    }

    public void setA1(double a1) {
        this.a1 = a1;
    }

    public double getA2() {
        return a2;
    }

    public void setA2(double a2) {
        this.a2 = a2;
    }

    public double getA3() {
        return a3;
    }

    public void setA3(double a3) {
        this.a3 = a3;
    }

    public double getB1() {
        return b1;
    }

    public void setB1(double b1) {
        this.b1 = b1;
    }

    public double getB2() {
        return b2;
    }

    public void setB2(double b2) {
        this.b2 = b2;
    }

    public double getB3() {
        return b3;
    }

    public void setB3(double b3) {
        this.b3 = b3;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show up in this
     * object.
     */
    public byte[] getFile() {
        return file;
    }

    /**
     * Keeps the caller's array reference; later edits to that array change what getFile returns.
     */
    public void setFile(byte[] file) {
        this.file = file;
    }

    public double getGrid_height() {
        return grid_height;
    }

    public void setGrid_height(double grid_height) {
        this.grid_height = grid_height;
    }

    public double getH00() {
        return h00;
    }

    public void setH00(double h00) {
        this.h00 = h00;
    }

    public double getH01() {
        return h01;
    }

    public void setH01(double h01) {
        this.h01 = h01;
    }

    public double getH02() {
        return h02;
    }

    public void setH02(double h02) {
        this.h02 = h02;
    }

    public double getH10() {
        return h10;
    }

    public void setH10(double h10) {
        this.h10 = h10;
    }

    public double getH11() {
        return h11;
    }

    public void setH11(double h11) {
        this.h11 = h11;
    }

    public double getH12() {
        return h12;
    }

    public void setH12(double h12) {
        this.h12 = h12;
    }

    public double getH20() {
        return h20;
    }

    public void setH20(double h20) {
        this.h20 = h20;
    }

    public double getH21() {
        return h21;
    }

    public void setH21(double h21) {
        this.h21 = h21;
    }

    public double getH22() {
        return h22;
    }

    public void setH22(double h22) {
        this.h22 = h22;
    }

    public double getMeter_size() {
        return meter_size;
    }

    public void setMeter_size(double meter_size) {
        this.meter_size = meter_size;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getSetPoint() {
        return setPoint;
    }

    public void setSetPoint(int setPoint) {
        this.setPoint = setPoint;
    }

    public int getSnapshotId() {
        return snapshotId;
    }

    public double getU_size() {
        return u_size;
    }

    public void setU_size(double u_size) {
        this.u_size = u_size;
    }

    public double getX1() {
        return x1;
    }

    public void setX1(double x1) {
        this.x1 = x1;
    }

    public double getX2() {
        return x2;
    }

    public void setX2(double x2) {
        this.x2 = x2;
    }

    public double getX3() {
        return x3;
    }

    public void setX3(double x3) {
        this.x3 = x3;
    }

    public double getY1() {
        return y1;
    }

    public void setY1(double y1) {
        this.y1 = y1;
    }

    public double getY2() {
        return y2;
    }

    public void setY2(double y2) {
        this.y2 = y2;
    }

    public double getY3() {
        return y3;
    }

    public void setY3(double y3) {
        this.y3 = y3;
    }

    public boolean isNeedFile() {
        return needFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public double getMinX() {
        return minX;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMinY() {
        return minY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public int getOriginPos() {
        return originPos;
    }

    public void setOriginPos(int originPos) {
        this.originPos = originPos;
    }

    public double getR00() {
        return r00;
    }

    public void setR00(double r00) {
        this.r00 = r00;
    }

    public double getR01() {
        return r01;
    }

    public void setR01(double r01) {
        this.r01 = r01;
    }

    public double getR02() {
        return r02;
    }

    public void setR02(double r02) {
        this.r02 = r02;
    }

    public double getR10() {
        return r10;
    }

    public void setR10(double r10) {
        this.r10 = r10;
    }

    public double getR11() {
        return r11;
    }

    public void setR11(double r11) {
        this.r11 = r11;
    }

    public double getR12() {
        return r12;
    }

    public void setR12(double r12) {
        this.r12 = r12;
    }

    public double getR20() {
        return r20;
    }

    public void setR20(double r20) {
        this.r20 = r20;
    }

    public double getR21() {
        return r21;
    }

    public void setR21(double r21) {
        this.r21 = r21;
    }

    public double getR22() {
        return r22;
    }

    public void setR22(double r22) {
        this.r22 = r22;
    }
}
