/*
 * Sends command packets to a VM power server over a shared UDP client and decodes the replies.
 * connect takes the UDPClient singleton and stores a handle, and disconnect closes that handle and
 * resets it to -1. Each request is a byte array with the command type in byte 0 and the total
 * packet length, little-endian, in bytes 1 and 2. sendReceive sends a request, waits up to timeout
 * seconds, and returns as many reply bytes as the reply header states.
 */
package com.intel.dcm.vmpower.server.connector;

import com.intel.dcm.vmpower.common.CmdType;
import com.intel.dcm.vmpower.common.exception.VmPowerIllegalArg;
import com.intel.dcm.vmpower.server.network.IOCallback;
import com.intel.dcm.vmpower.server.network.UDPClient;
import com.intel.dcm.vmpower.server.network.UDPConnException;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;

import java.io.IOException;
import java.util.LinkedList;

public class VmConnector implements IVmConnector {

    private UDPClient nio;

    /**
     * A value of -1 means not connected, and sendReceive refuses to send while the handle is
     * negative.
     */
    private int ioHandler = -1;

    /**
     * Timeout in seconds, multiplied by 1000 before each receive; setTimeout keeps it within 0 to
     * 60.
     */
    private int timeout = 5;

    /**
     * Size of each receive buffer, so sendReceive rejects any reply length field above 1024.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * {@inheritDoc} .
     */
    @Override
    public void connect(String ip, int port)
                    throws IOException, UDPConnException {
        this.nio = UDPClient.getInstance();
        this.ioHandler = nio.connect(ip, port);
    }

    /**
     * {@inheritDoc} .
     */
    @Override
    public void disconnect() throws UDPConnException {
        nio.close(ioHandler);
        ioHandler = -1;
    }

    /**
     * Writes each byte as an unsigned decimal followed by a space, e.g. {-1, 5} becomes "255 5 ",
     * for error messages.
     */
    private static String toStr(byte[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; ++i) {
            sb.append(0xff & arr[i]);
            sb.append(' ');
        }
        return sb.toString();
    }

    private byte[] sendReceive(byte[] sendData) throws UDPConnException {
        if (ioHandler < 0) {
            throw new UDPConnException("Server is not connected");
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        nio.send(ioHandler, sendData, sendData.length);
        try {
            nio.receive(ioHandler, timeout*1000, buffer);
        } catch (InterruptedException e) {
            throw new UDPConnException("Interrupted by something");
        }
        // Reads the reply length little-endian from bytes 1 and 2, e.g. 0x10, 0x00 gives 16;
        // masking with 0xFF stops bytes above 127 from going negative.
        int len = ((0xFF&buffer[1])) + ((0xFF&buffer[2])<<8);
        // A length below 3 would not cover the header, and one above the buffer size would overrun
        // the copy.
        if (len < 3 || len > buffer.length) {
            throw new UDPConnException(new StringBuilder("Invalid data length received: ")
                            .append(len).toString());
        }
        byte[] result = new byte[len];
        for (int i=0; i<result.length; ++i) {
            result[i] = buffer[i];
        }
        return result;
    }

    /**
     * {@inheritDoc} .
     */
    @Override
    public void setInterval(int interval)
                    throws UDPConnException {
        byte[] data = new byte[5];
        data[0] = CmdType.SET_INTERVAL;
        data[1] = 5;
        data[2] = 0;
        // Sends the low byte then the high byte, so only the low 16 bits go out: 300 becomes 44,
        // 1.
        data[3] = (byte) (0xff & interval);
        data[4] = (byte) ((0xff00 & interval) >> 8);
        byte[] res = sendReceive(data);
        // Succeeds when the status byte is zero or the reply is only the 3-byte header.
        if (res[0] == 0 || res.length == 3) {
            return;
        }
        throw new UDPConnException(new StringBuilder("Invalid data received: ").append(
                        toStr(res))
                        .toString());
    }

    /**
     * {@inheritDoc} .
     */
    @Override
    public void getVmPower(IOCallback ioCallback) throws UDPConnException {
        byte[] data = new byte[3];
        data[0] = CmdType.GET_VM_POWER;
        data[1] = 3;
        data[2] = 0;
        // Unlike sendReceive this does not check the connection.
        nio.send(ioHandler, data, 3);
        byte[] receiveBuffer = new byte[BUFFER_SIZE];
        // The reply is handed to ioCallback instead of being returned here.
        nio.receive(ioHandler, timeout*1000, receiveBuffer, ioCallback);
    }

    /**
     * {@inheritDoc} .
     */
    @Override
    public VmInfo[] getVmInfo() throws UDPConnException {
        byte[] data = new byte[3];
        data[0] = CmdType.GET_VM_INFO;
        data[1] = 3;
        data[2] = 0;
        byte[] res = sendReceive(data);
        // Fails only when the status is nonzero and the reply is under 5 bytes, so other replies
        // are parsed.
        if (res[0] != 0 && res.length < 5) {
            throw new UDPConnException(new StringBuilder("Invalid data received: ").append(
                            toStr(res))
                            .toString());
        }
        LinkedList<VmInfo> info = new LinkedList<VmInfo>();
        // each entry: vm id byte, name length byte, then the name bytes
        int byteIndex = 3;
        while (byteIndex < res.length) {
            // Each entry needs at least its id byte and its length byte.
            if (res.length - byteIndex < 2) {
                throw new UDPConnException(new StringBuilder("Invalid data received: ").append(
                                toStr(res))
                                .toString());
            }
            // The id is read signed, so values above 127 become negative, while the name length is
            // masked to 0..255.
            int id = res[byteIndex++];
            int nameLen = 0xFF & res[byteIndex++];
            if (nameLen > res.length - byteIndex) {
                throw new UDPConnException(new StringBuilder("Invalid data received: ").append(
                                toStr(res))
                                .toString());
            }
            byte[] nameBytes = new byte[nameLen];
            for (int i=0; i<nameLen; ++i) {
                nameBytes[i] = res[byteIndex+i];
            }
            // The name is decoded with the platform default charset.
            info.add(new VmInfo(id, new String(nameBytes)));
            byteIndex += nameLen;
        }
        return info.toArray(new VmInfo[0]);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setTimeout(int value) throws VmPowerIllegalArg {
        // Accepts 0 to 60 seconds inclusive.
        if (value < 0 || value > 60) {
            throw new VmPowerIllegalArg("illegal timeout value");
        }
        timeout = value;
    }

}
