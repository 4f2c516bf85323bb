/*
 * Contract for the latency monitor: observer registration, sampling interval, start and close, and
 * topology queries by device id.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;

public interface JvMonitorInterface {

    public void registerOb(MonitorObserver ob);

    public int getSamplingInterval();

    public JvTopology getTopology(int id);

    public void start();

    public void close();
}
