/*
 * Extends the latency statistics with an identifier string, normally a dotted IPv4 address, and a
 * 16-byte form that puts the four address octets before the 12-byte statistics. The byte
 * constructor renders the octets as text and toByteArray parses them back. The reserved
 * all-clients identifier has no byte form. Natural ordering puts the largest throughput first.
 */
package com.intel.dcm.jonesview.common;

import com.intel.dcm.jonesview.common.exception.JvInvalidData;

import java.util.Arrays;
import java.util.List;

public class LatencyInfoWithIdentify extends LatencyInfo implements Comparable<LatencyInfoWithIdentify> {
    
    public final static String ALL_CLIENTS_IDENTIFIER = "ALL_CLIENTS";
    public final static int ALL_CLIENTS_ID = 0;
    public final String identify;
    
    @Override
    public String toString() {
        return this.identify + ": " + super.toString();
    }

    public LatencyInfoWithIdentify(int avg, int percentile, int throughput, String identify) {
        super(avg, percentile, throughput);
        this.identify = identify;
    }
    
    public LatencyInfoWithIdentify(LatencyInfo li, String identify) {
        super(li.avg, li.percentile, li.throughput);
        this.identify = identify;
    }
    
    public LatencyInfoWithIdentify(byte[] data) throws JvInvalidData {
        // Bytes 4 to 15 hold the statistics and are decoded by the parent, which itself requires
        // exactly 12 bytes.
        super(Arrays.copyOfRange(data, 4, data.length));
        if (data.length != 16) {
            throw new JvInvalidData("Length should be 16 to create LatencyInfoWithIdentify");
        }
        int v1 = 0xFF & data[0];
        int v2 = 0xFF & data[1];
        int v3 = 0xFF & data[2];
        int v4 = 0xFF & data[3];
        this.identify = String.format("%d.%d.%d.%d",v1,v2,v3,v4);
    }

    public LatencyInfoWithIdentify(List<Integer> ll, int per, String identify) {
        super(ll, per);
        this.identify = identify;
    }

    // orders by descending throughput
    @Override
    public int compareTo(LatencyInfoWithIdentify o) {
        // Subtracting this throughput from the other's makes larger counts sort first: throughputs
        // 5 and 9 sort as 9, 5.
        return o.throughput - this.throughput;
    }
    
    @Override
    public byte[] toByteArray() throws JvInvalidData {
        if (ALL_CLIENTS_IDENTIFIER.equals(this.identify)) {
            throw new JvInvalidData("Cannot convert to byte array with identify " + ALL_CLIENTS_IDENTIFIER);
        }
        byte[] data = new byte[16];
        String[] ips = this.identify.split("\\.");
        if (ips.length != 4) {
            throw new JvInvalidData("Invalid IP address: " + this.identify);
        }
        // Each octet keeps only its low eight bits, and a non-numeric octet makes parseInt throw
        // NumberFormatException.
        data[0] = (byte) (Integer.parseInt(ips[0]) & 0xFF);
        data[1] = (byte) (Integer.parseInt(ips[1]) & 0xFF);
        data[2] = (byte) (Integer.parseInt(ips[2]) & 0xFF);
        data[3] = (byte) (Integer.parseInt(ips[3]) & 0xFF);

        // The parent's 12 bytes fill positions 4 to 15, after the address.
        byte[] liByteArray = super.toByteArray();
        for (int i = 0; i < liByteArray.length; i++) {
            data[4 + i] = liByteArray[i];
        }
        return data;
    }
    
}
