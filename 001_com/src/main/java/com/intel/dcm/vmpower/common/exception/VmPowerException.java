/*
 * Base checked exception for the vmpower code; each constructor hands its message and cause
 * straight to Exception.
 */
package com.intel.dcm.vmpower.common.exception;

public class VmPowerException extends Exception {

    private static final long serialVersionUID = -4691236100438311926L;

    public VmPowerException() {
        super();
    }

    public VmPowerException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmPowerException(String message) {
        super(message);
    }

    public VmPowerException(Throwable cause) {
        super(cause);
    }

}
