package com.intel.console.server.vmpower;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

/**
 * Request of vmGetPower: the power of the VMs of one host between start and end.
 */
public class VmGetPowerRequest extends BaseBean {

    private static final long serialVersionUID = 5320975521178347781L;

    private int hostId;
    private Date start;
    private Date end;

    public int getHostId() {
        return hostId;
    }

    public void setHostId(int hostId) {
        this.hostId = hostId;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
