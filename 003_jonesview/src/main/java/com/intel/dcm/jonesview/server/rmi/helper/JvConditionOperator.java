package com.intel.dcm.jonesview.server.rmi.helper;

/*
 * This enumeration includes the operators pre-defined to construct different event condition
 */
public enum JvConditionOperator {
    /**
     * Comparison operators for the condition: greater than, greater or equal, less than, less or
     * equal.
     */
    GT, GE, LT, LE;
}
