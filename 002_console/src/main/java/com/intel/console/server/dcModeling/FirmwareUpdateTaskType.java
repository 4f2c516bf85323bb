package com.intel.console.server.dcModeling;

public enum FirmwareUpdateTaskType
{
    /**
     * update firmware 0
     */
    FIRMWARE_UPDATE(0),
    /**
     * upadte system conf 1
     */
    SYS_CONF_UPDATE(1),
    /**
     * update single config 2 not like 1
     */
    SINGLE_CONF_UPDATE(2);
    /**
     * task type
     */
    public int value;

    FirmwareUpdateTaskType(int v)
    {
        value = v;
    }
}
