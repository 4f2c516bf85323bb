/*
 * Looks up the remote VmPowerRmiInterface in the RMI registry on the local host at port 1099. It
 * calls setServer with 2 and the loopback address, then prints how many VmInfo entries
 * getVmInfo(2) returns.
 */
package com.intel.dcm.vmpower.client;

import com.intel.dcm.vmpower.server.rmi.VmPowerRmiInterface;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;

import java.rmi.Naming;

public class RmiClient {

    public static final String RMI_NAME = "//127.0.0.1:1099/VmPowerMonitor";

    public static void main(String argv[]) {
        try {
            VmPowerRmiInterface vmPower = (VmPowerRmiInterface) Naming
                            .lookup(RMI_NAME);
            vmPower.setServer(2, "127.0.0.1");
            VmInfo[] info = vmPower.getVmInfo(2);
            System.out.print(info.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
