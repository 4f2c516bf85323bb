/*
 * Reports device health as four counts (unsupported, unknown, fault, normal), each with the list
 * of entity ids in that state. The constructor sets everything once; the class has no setters.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.ArrayList;
import com.intel.console.server.bean.BaseBean;

public class GetDeviceHealthStatResponse extends BaseBean {

    private static final long serialVersionUID = 2972208083367507635L;
    private int unsupported;
    private int unknown;
    private int fault;
    private int normal;
    private ArrayList<Integer> unsupportedEntityIds;
    private ArrayList<Integer> unknownEntityIds;
    private ArrayList<Integer> faultEntityIds;
    private ArrayList<Integer> normalEntityIds;

    /**
     * Counts and lists are taken separately, so nothing checks that a count matches its list's
     * size. The lists are kept by reference, not copied: later changes the caller makes show
     * through the getters, and a getter's caller can change this response's lists.
     */
    public GetDeviceHealthStatResponse(int unsupported, int unknown, int fault, int normal, ArrayList<Integer> unsupportedEntityIds, ArrayList<Integer> unknownEntityIds, ArrayList<Integer> faultEntityIds, ArrayList<Integer> normalEntityIds) {
        this.unsupported = unsupported;
        this.unknown = unknown;
        this.fault = fault;
        this.normal = normal;
        this.unsupportedEntityIds = unsupportedEntityIds;
        this.unknownEntityIds = unknownEntityIds;
        this.faultEntityIds = faultEntityIds;
        this.normalEntityIds = normalEntityIds;
    }


    public int getUnsupported() {
        return unsupported;
    }

    public int getUnknown() {
        return unknown;
    }

    public int getFault() {
        return fault;
    }

    public int getNormal() {
        return normal;
    }

    public ArrayList<Integer> getUnsupportedEntityIds() {
        return unsupportedEntityIds;
    }

    public ArrayList<Integer> getUnknownEntityIds() {
        return unknownEntityIds;
    }

    public ArrayList<Integer> getFaultEntityIds() {
        return faultEntityIds;
    }

    public ArrayList<Integer> getNormalEntityIds() {
        return normalEntityIds;
    }
}
