package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;
import java.util.Date;

/* the latency histogram of a server in a time range: bucket i holds the percentage of the samples up to limit[i+1] that no earlier bucket holds */
public class JvHistogram implements Serializable
{
    private static final long serialVersionUID = 1706385264137929420L;
    private Date start;
    private Date end;
    private int[] limit;
    private double[] buckets;

    public JvHistogram() { }

    public Date getStart() { return start; }

    public void setStart(final Date start) { this.start = start; }

    public Date getEnd() { return end; }

    public void setEnd(final Date end) { this.end = end; }

    public int[] getLimit() { return limit; }

    public void setLimit(final int[] limit) { this.limit = limit; }

    public double[] getBuckets() { return buckets; }

    public void setBuckets(final double[] buckets) { this.buckets = buckets; }
}
