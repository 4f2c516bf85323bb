package com.intel.console.server.firmwareAnalysis;

/**
 * An item whose anomaly ServerFirmwareDetector decides by comparing its count with those of the
 * other items of its group.
 */
public interface Detectable {
    int count();

    void setAnomaly();

    void setNormally();

    boolean IsAnomaly();
}
