/*
 * A serializable record of one value between a source and a destination, both held as int ids.
 * Source and destination are fixed once set by the constructor, while the value can be changed
 * later through setValue.
 */
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

/* this class describe the latency of the traffic from one server to another */
public class EdgeData implements Serializable
{
    /**
     * With a fixed serialVersionUID, serialized instances stay readable after a recompile,
     * provided the fields stay compatible.
     */
    private static final long serialVersionUID = -3829145120677431356L;
    private int source;
    private int destination;
    private int value;

    /**
     * The no-argument constructor leaves source, destination and value at 0.
     */
    public EdgeData() { }

    public EdgeData(final int source, final int destination, final int value)
    {
        this.source = source;
        this.destination = destination;
        this.value = value;
    }

    @Override
    public String toString() {
        return "EdgeData [source=" + source + ", destination=" + destination + ", value=" + value + "]";
    }

    public int getSource() { return source; }

    public int getDestination() { return destination; }

    public int getValue() { return value; }

    public void setValue(final int value) { this.value = value; }
}
