/*
 * Holds one server model's power range and how many devices share that model, with plain getters
 * and setters.
 */
package com.intel.console.server.bean.dataAccess;

public class ServerModelData {
    private String model;
    /**
     * No check ties lowestIdlePower to highestPeakPower, so a caller may store a lowest value
     * above the highest. Both default to 0.
     */
    private int lowestIdlePower;
    private int highestPeakPower;
    /**
     * Starts at 0, and any int, including a negative one, is stored as given.
     */
    private int deviceCount;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getLowestIdlePower() {
        return lowestIdlePower;
    }

    public void setLowestIdlePower(int lowestIdlePower) {
        this.lowestIdlePower = lowestIdlePower;
    }

    public int getHighestPeakPower() {
        return highestPeakPower;
    }

    public void setHighestPeakPower(int highestPeakPower) {
        this.highestPeakPower = highestPeakPower;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }
}
