/*
 * Thrown for rejected arguments, such as a VmConnector timeout outside 0 to 60.
 */
package com.intel.dcm.vmpower.common.exception;

public class VmPowerIllegalArg extends VmPowerException {

    private static final long serialVersionUID = 4953710807443596681L;

    public VmPowerIllegalArg(String msg) {
        super(msg);
    }
}
