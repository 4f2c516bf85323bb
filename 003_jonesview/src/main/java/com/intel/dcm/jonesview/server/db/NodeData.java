package com.intel.dcm.jonesview.server.db;

import java.util.Date;

/* one stored process time sample of a server */
public class NodeData
{
    private int deviceId;
    private Date timestamp;
    private int pt;

    public NodeData(final int deviceId, final Date timestamp, final int pt)
    {
        this.deviceId = deviceId;
        this.timestamp = timestamp;
        this.pt = pt;
    }

    public int getPt() { return pt; }
}
