package com.intel.console.server.dcModeling;

public enum FirmwareTaskResultCode
{
    /**
     * task is waiting 0
     */
    WAITING(0),
    /**
     * task is success 1
     */
    Success(1),
    /**
     * task is fail -1
     */
    Fail_Other(-1),
    /**
     * Every failure code is negative, so a result below zero means the task failed.
     */
    Fail_duplicate(-2),
    Fail_Unsupport(-3);
    /**
     * task code
     */
    public int value;

    FirmwareTaskResultCode(int v)
    {
        value = v;
    }
}
