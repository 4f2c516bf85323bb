/*
 * Byte constants naming command kinds; each value is distinct, running consecutively from 0x01 to
 * 0x09, and the class has no instance members.
 */
package com.intel.dcm.jonesview.common;

public final class CmdType {

    public static final byte SET_INTERVAL = 0x01;
    public static final byte CLEAR_CLIENT = 0x02;
    public static final byte SET_CLIENTS = 0x03;
    public static final byte PULL_CLIENTS = 0x04;
    public static final byte GET_TOTAL_LATENCY = 0x05;
    public static final byte GET_ALL_SERVICE_PORTS = 0x06;
    public static final byte SET_SERVICE_PORT = 0x07;
    public static final byte GET_ALL_LATENCY = 0x08;
    public static final byte GET_SERVER_LATENCY = 0x09;

}
