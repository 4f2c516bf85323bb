/*
 * Enumerates the three performance measures: average latency, latency 95 and throughput.
 */
package com.intel.dcm.jonesview.server.rmi.helper;

public enum PerformanceType {
    LATENCY_AVG, LATENCY_95, THROUGHPUT
}
