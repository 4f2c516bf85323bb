/*
 * Callback that receives each sampling cycle's rounded timestamp and the performance reports
 * collected in it.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.server.rmi.helper.ServerPerformanceInfo;

import java.util.Date;
import java.util.List;

public interface MonitorObserver {
    public void processData(Date timeStamp, List<ServerPerformanceInfo> pData);
}
