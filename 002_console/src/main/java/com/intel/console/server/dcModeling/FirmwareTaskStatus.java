package com.intel.console.server.dcModeling;

public enum FirmwareTaskStatus
{
    /**
     * task is waiting 0
     */
    WAITING(0),
    /**
     * task is running 1
     */
    RUNNING(1),
    /**
     * task is stop 2
     */
    STOPPED(2);
    /**
     * task status
     */
    public int value;

    FirmwareTaskStatus(int v)
    {
        value = v;
    }
}
