package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Pairs a rack id with an array of connected ids, set only through the constructor and returned
 * exactly as stored.
 */
public class RackConnectionsData extends BaseBean {

    private static final long serialVersionUID = -956616646383914371L;
    private Integer rackId;
    /**
     * Holds boxed Integer values, so both the rack id and the array elements may be null.
     */
    private Integer[] connections;

    public RackConnectionsData(Integer rackId, Integer[] connections) {
        this.rackId = rackId;
        this.connections = connections;
    }


    public Integer getRackId() {
        return rackId;
    }

    public Integer[] getConnections() {
        return connections;
    }
}
