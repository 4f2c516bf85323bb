/*
 * Holds eight sensor threshold settings as plain int properties, each with a getter and setter
 * that store the value unchecked; unset thresholds read 0.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class SensorThreshold extends BaseBean {

    private static final long serialVersionUID = 562274175761211514L;

    /**
     * CPU, IOH and memory each have both a temperature threshold and a thermal margin threshold,
     * while outlet and PCH have only a temperature threshold.
     */
    private int sensor_cpu_temp_threshold;
    /**
     * Kept apart from sensor_cpu_temp_threshold; nothing here relates the two values.
     */
    private int sensor_cpu_thermal_margin_threshold;
    private int sensor_ioh_temp_threshold;
    private int sensor_ioh_thermal_margin_threshold;
    private int sensor_mem_temp_threshold;
    private int sensor_mem_thermal_margin_threshold;
    private int sensor_outlet_temp_threshold;
    private int sensor_pch_temp_threshold;

    /**
     * JavaBeans naming lowercases only the first letter after get, so getSensor_cpu_temp_threshold
     * exposes a property named sensor_cpu_temp_threshold, matching the field; the other seven
     * pairs map the same way.
     */
    public int getSensor_cpu_temp_threshold() {
        return sensor_cpu_temp_threshold;
    }

    /**
     * No range check runs, so negative or very large values are stored as given; any validation is
     * left to callers.
     */
    public void setSensor_cpu_temp_threshold(int sensor_cpu_temp_threshold) {
        this.sensor_cpu_temp_threshold = sensor_cpu_temp_threshold;
    }

    public int getSensor_cpu_thermal_margin_threshold() {
        return sensor_cpu_thermal_margin_threshold;
    }

    public void setSensor_cpu_thermal_margin_threshold(int sensor_cpu_thermal_margin_threshold) {
        this.sensor_cpu_thermal_margin_threshold = sensor_cpu_thermal_margin_threshold;
    }

    public int getSensor_ioh_temp_threshold() {
        return sensor_ioh_temp_threshold;
    }

    public void setSensor_ioh_temp_threshold(int sensor_ioh_temp_threshold) {
        this.sensor_ioh_temp_threshold = sensor_ioh_temp_threshold;
    }

    public int getSensor_ioh_thermal_margin_threshold() {
        return sensor_ioh_thermal_margin_threshold;
    }

    public void setSensor_ioh_thermal_margin_threshold(int sensor_ioh_thermal_margin_threshold) {
        this.sensor_ioh_thermal_margin_threshold = sensor_ioh_thermal_margin_threshold;
    }

    public int getSensor_mem_temp_threshold() {
        return sensor_mem_temp_threshold;
    }

    public void setSensor_mem_temp_threshold(int sensor_mem_temp_threshold) {
        this.sensor_mem_temp_threshold = sensor_mem_temp_threshold;
    }

    public int getSensor_mem_thermal_margin_threshold() {
        return sensor_mem_thermal_margin_threshold;
    }

    public void setSensor_mem_thermal_margin_threshold(int sensor_mem_thermal_margin_threshold) {
        this.sensor_mem_thermal_margin_threshold = sensor_mem_thermal_margin_threshold;
    }

    public int getSensor_outlet_temp_threshold() {
        return sensor_outlet_temp_threshold;
    }

    public void setSensor_outlet_temp_threshold(int sensor_outlet_temp_threshold) {
        this.sensor_outlet_temp_threshold = sensor_outlet_temp_threshold;
    }

    public int getSensor_pch_temp_threshold() {
        return sensor_pch_temp_threshold;
    }

    public void setSensor_pch_temp_threshold(int sensor_pch_temp_threshold) {
        this.sensor_pch_temp_threshold = sensor_pch_temp_threshold;
    }
}
