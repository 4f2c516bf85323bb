package com.intel.console.server.bean;

/**
 * Common type of the successful (JobResponse) and failed (JobErrorResponse) answers of an op.
 */
public abstract class JobBaseResponse extends BaseBean {

    private static final long serialVersionUID = -1602476468394215617L;

}
