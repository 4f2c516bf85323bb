/*
 * Command codes; VmConnector writes these same values as the first byte of each request.
 */
package com.intel.dcm.vmpower.common;

public final class CmdType {

    public final static byte SET_INTERVAL = 1;
    public final static byte GET_VM_POWER = 2;
    public final static byte GET_VM_INFO = 3;
}
