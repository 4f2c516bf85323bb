package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Describes one server model to place: its model name, count, size, weight and derated power. Only
 * count and model have setters; size, weight and deratedPwr have getters only and stay at 0
 * through these accessors.
 */
public class ServerPlacementDevice extends BaseBean {

    private static final long serialVersionUID = -4173422871825252795L;

    private int count;
    private long deratedPwr;
    private String model;
    private int size;
    private double weight;

    public int getCount() {
        return count;
    }

    public long getDeratedPwr() {
        return deratedPwr;
    }

    public String getModel() {
        return model;
    }

    public int getSize() {
        return size;
    }

    public double getWeight() {
        return weight;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
