/*
 * Wraps one observer call as a Runnable so JvMonitor can hand each observer its cycle's timestamp
 * and report list on the observer thread pool.
 */
package com.intel.dcm.jonesview.server.service;

import com.intel.dcm.jonesview.server.rmi.helper.ServerPerformanceInfo;

import java.util.Date;
import java.util.List;

class ObServerTask implements Runnable {

    private MonitorObserver ob;
    private List<ServerPerformanceInfo> pData;
    private Date timeStamp;

    public ObServerTask(Date timeStamp, MonitorObserver ob,
            List<ServerPerformanceInfo> pData) {
        this.ob = ob;
        this.pData = pData;
        this.timeStamp = timeStamp;
    }

    @Override
    public void run() {
        ob.processData(timeStamp, pData);
    }
}
