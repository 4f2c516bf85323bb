package com.intel.console.server.vmpower;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.vmpower.common.exception.VmPowerException;
import com.intel.dcm.vmpower.server.rmi.VmPowerRmiInterface;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;
import com.intel.dcm.vmpower.server.rmi.helper.VmServerData;

import java.rmi.Naming;
import java.rmi.RemoteException;

/**
 * Client of the VM power monitor (001_com) over RMI: it is looked up as VmPowerMonitor in the RMI
 * registry that the console setting RMI_REGISTRY names (host:port).
 */
public class VmPowerReqHandler {

    private static final String RMI_NAME = "VmPowerMonitor";

    private VmPowerReqHandler() {
    }

    private static VmPowerRmiInterface lookup() throws ConsoleException {
        String url = "//" + Configuration.getProperty(InternalProperty.RMI_REGISTRY.toString()) + "/" + RMI_NAME;
        try {
            return (VmPowerRmiInterface) Naming.lookup(url);
        } catch (Exception e) {
            throw new ConsoleException("VM power monitor is not reachable at " + url + ": " + e.getMessage(), e, -1);
        }
    }

    private static ConsoleException failed(Exception e) {
        AppLogger.error("VM power monitor call failed", e);
        return new ConsoleException("VM power monitor call failed: " + e.getMessage(), e, -1);
    }

    /**
     * True when the monitor is bound in the registry and answers.
     */
    public static boolean vmGetStatus() {
        try {
            lookup().getServer(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static VmInfo[] vmGetVmInfo(int hostId) throws ConsoleException {
        try {
            return lookup().getVmInfo(hostId);
        } catch (RemoteException | VmPowerException e) {
            throw failed(e);
        }
    }

    /**
     * Null when the host is not known to the monitor.
     */
    public static VmServerData vmGetServer(int hostId) throws ConsoleException {
        try {
            return lookup().getServer(hostId);
        } catch (RemoteException | VmPowerException e) {
            throw failed(e);
        }
    }

    /**
     * Registers or moves the host's agent address; an empty ip removes the host.
     */
    public static void vmSetServer(VmSetServerRequest req) throws ConsoleException {
        try {
            lookup().setServer(req.getId(), req.getIp());
        } catch (RemoteException | VmPowerException e) {
            throw failed(e);
        }
    }

    /**
     * The power samples of the host's VMs in [start, end]; both dates are needed, start not after
     * end.
     */
    public static VmPowerDataWithTime[] vmGetPower(VmGetPowerRequest req) throws ConsoleException {
        if (req.getStart() == null || req.getEnd() == null || req.getStart().after(req.getEnd())) {
            throw new ConsoleIllegalArgumentException("start and end must be given, start not after end",
                    -1895890944);
        }
        try {
            return lookup().getPowerData(req.getHostId(), req.getStart(), req.getEnd());
        } catch (RemoteException | VmPowerException e) {
            throw failed(e);
        }
    }
}
