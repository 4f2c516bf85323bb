package com.intel.dcm.vmpower.server.connector;

import com.intel.dcm.vmpower.server.network.IOCallback;

/**
 * Parses a GET_VM_POWER reply and passes the entries, or null on any error, to the handler.
 */
public class GetVmPowerCallback implements IOCallback {

    IPowerDataHandler pwrDataHandler;

    /**
     * constructor.
     * @param handler power data handler
     */
    public GetVmPowerCallback(IPowerDataHandler handler) {
        this.pwrDataHandler = handler;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void processData(byte[] data, int errorCode) {
        // header: status byte followed by a little-endian 16-bit packet length
        int len = data.length >= 3 ? ((0xFF&data[1])) + ((0xFF&data[2])<<8) : 0;
        // Needs a zero status, no I/O error, and a declared length that covers at least one 3-byte
        // entry and fits in the buffer.
        if (errorCode == 0 && len >= 6 && len <= data.length && data[0]==0) {
            // each entry: vm id byte followed by a little-endian 16-bit power value
            VmPowerData[] powerData = new VmPowerData[(len-3)/3];
            int index = 3;
            for (int i=0; i<powerData.length; ++i) {
                // The id is a signed byte, so ids above 127 come out negative.
                int id = data[index++];
                int power = (short)((0xFF&data[index++])+((0xFF&data[index++])<<8));
                // The host id is not part of the reply, so it is set to -1.
                powerData[i] = new VmPowerData(-1, id, power);
            }
            pwrDataHandler.processPowerData(powerData);
            return;
        } else {
            pwrDataHandler.processPowerData(null);
        }
    }

}
