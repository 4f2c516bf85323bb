package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.api.helpers.SmartAttribute;

/**
 * One disk of a server with its latest SMART attributes; healthy when no attribute is below its
 * threshold.
 */
public class SSDDetailData extends BaseBean {

    private static final long serialVersionUID = 4424187520165392718L;

    private Disk disk;
    private SmartAttribute[] attributes;
    private boolean healthy;

    public Disk getDisk() {
        return disk;
    }

    public void setDisk(Disk disk) {
        this.disk = disk;
    }

    public SmartAttribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(SmartAttribute[] attributes) {
        this.attributes = attributes;
    }

    public boolean isHealthy() {
        return healthy;
    }

    public void setHealthy(boolean healthy) {
        this.healthy = healthy;
    }
}
