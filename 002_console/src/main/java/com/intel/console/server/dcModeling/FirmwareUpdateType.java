package com.intel.console.server.dcModeling;

public enum FirmwareUpdateType {
    /**
     * need update all world
     */
    ALL(0),
    /**
     * need update the device match sup
     */
    SUP(1);

    /**
     * update devices source
     */
    public int value;

    FirmwareUpdateType(int v) {
        value = v;
    }
}
