/*
 * Adds a source value, a destination value and a problem code to an EdgeData edge; JvTopology
 * holds an array of these as its edges.
 */
package com.intel.dcm.jonesview.server.rmi.helper;

/* this class describe the traffic bandwidth between nodes in a host */
public class EdgeDataEx extends EdgeData
{
    private static final long serialVersionUID = 4898300890910042196L;
    private int srcVal;
    private int dstVal;
    private int problem;
    
    public EdgeDataEx() { }
    
    public EdgeDataEx(final int source, final int destination, final int value, final int srcVal, final int dstVal, final int problem) 
    {
        // EdgeData stores source, destination and value; this class keeps only the three extra
        // fields.
        super(source, destination, value);
        this.srcVal = srcVal;
        this.dstVal = dstVal;
        this.problem = problem;
    }

    public int getSrcVal() { return srcVal; }

    public void setSrcVal(int srcVal) { this.srcVal = srcVal; }
    
    public int getDstVal() { return dstVal; }

    public void setDstVal(int dstVal) { this.dstVal = dstVal; }

    public int getProblem() { return problem; }
    
    public void setProblem(final int problem) { this.problem = problem; }

}
