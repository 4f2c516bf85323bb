package com.intel.dcm.jonesview.server.rmi.helper;

/**
 * Event kinds that a JvEvent condition compares against its threshold.
 */
public enum JvEventType {
    /**
     * LATENCY_95 is presumably the 95th percentile latency, alongside the average.
     */
    LATENCY_AVG, LATENCY_95, //latency
    THROUGHPUT, //throughput
    PROCESS_TIME, //backend processing time
    LATENCY_EDGE // edge latency
}
