package com.intel.dcm.vmpower.server.connector;

import com.intel.dcm.vmpower.common.exception.VmPowerIllegalArg;
import com.intel.dcm.vmpower.server.network.IOCallback;
import com.intel.dcm.vmpower.server.network.UDPConnException;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;

import java.io.IOException;

/**
 * Request/response operations against a VM power server, over UDP.
 */
public interface IVmConnector {

    /**
     * connect to the vm power server.
     * @param ip the server IP
     * @param port the server port
     * @throws IOException IOException
     * @throws UDPConnException UDPConnException
     */
    public void connect(String ip, int port)
                    throws IOException, UDPConnException;

    /**
     * disconnect.
     * @throws UDPConnException UDPConnException
     */
    public void disconnect() throws UDPConnException;

    /**
     * set the interval to get power data.
     * @param interval the interval to get power data.
     * @throws UDPConnException  UDPConnException
     */
    public void setInterval(int interval)
                    throws UDPConnException;

    /**
     * Get all the current VM's power consumption.
     * @param ioCallback the callback to process the data
     * @throws UDPConnException  UDPConnException
     */
    public void getVmPower(IOCallback ioCallback)
                    throws UDPConnException;

    /**
     * Get the current VM's information including the id and name.
     * @return the information about the VMs
     * @throws UDPConnException  UDPConnException
     */
    public VmInfo[] getVmInfo() throws UDPConnException;

    /**
     * Set the timeout value in seconds.
     *
     * @param value the timeout value to set in seconds
     * @throws VmPowerIllegalArg if timeout is illegal
     */
    public void setTimeout(int value) throws VmPowerIllegalArg;
}
