/*
 * Holds a pair of double coordinates that are set only through the two-argument constructor. The
 * no-argument constructor leaves both at 0.0, and there are no setters.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GridData extends BaseBean {

    private static final long serialVersionUID = -856830422234372310L;

    private double x;
    private double y;

    public GridData() {
    }

    public GridData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
