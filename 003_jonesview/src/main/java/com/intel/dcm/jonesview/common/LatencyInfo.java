/*
 * Carries three integer statistics (average, percentile value and count) and converts them to and
 * from a 12-byte form. Values are set directly, decoded from bytes, or computed from a list of
 * samples. toByteArray and the byte constructor share one layout: three 4-byte little-endian ints
 * in field order.
 */
package com.intel.dcm.jonesview.common;

import com.intel.dcm.jonesview.common.exception.JvInvalidData;

import java.util.Arrays;
import java.util.List;

public class LatencyInfo {
    
    public final int avg;   //the average latency of the packets
    public final int percentile;    //the latency at the given percentile of the packets
    public final int throughput;    //the count of packets
    
    @Override
    public String toString() {
        return "(" + avg + ", " + percentile + ", " + throughput + ")";
    }

    public LatencyInfo(int avg, int percentile, int throughput) {
        this.avg = avg;
        this.percentile = percentile;
        this.throughput = throughput;
    }
    
    public LatencyInfo(byte[] data) throws JvInvalidData {
        if (null == data || data.length != 12) {
            throw new JvInvalidData("Length should be 12 to create LatencyInfo");
        }
        
        // Each byte is masked to 0..255 before shifting, so a byte 0xFF adds 255 rather than -1;
        // the bytes 0x10, 0x27, 0, 0 give 10000.
        this.avg = (0xFF & data[0]) + ((0xFF & data[1]) << 8) + ((0xFF & data[2]) << 16)
                + ((0xFF & data[3]) << 24);
        this.percentile = (0xFF & data[4]) + ((0xFF & data[5]) << 8) + ((0xFF & data[6]) << 16)
                + ((0xFF & data[7]) << 24);
        this.throughput = (0xFF & data[8]) + ((0xFF & data[9]) << 8) + ((0xFF & data[10]) << 16)
                + ((0xFF & data[11]) << 24);
    }

    /**
     * per is a percentage; the samples are copied into an array before sorting, so the caller's
     * list keeps its order.
     */
    public LatencyInfo(List<Integer> ll, int per) {
        this.throughput = ll.size();
        if (this.throughput > 0) {
            // calculate percentile
            Integer[] values = ll.toArray(new Integer[0]);
            Arrays.sort(values);
            // The chosen index is n*per/100 - 1 with integer division. With 10 samples and per 90
            // that is 8, the ninth smallest value. With per 5 it is -1 and is clamped to the
            // smallest value.
            int percentileIndex = this.throughput * per / 100 - 1;
            if (percentileIndex < 0) {
                percentileIndex = 0;
            }
            this.percentile = values[percentileIndex];
            // calculate average
            double average = 0;
            for (Integer v : values) {
                average += v;
            }
            // Summing in a double avoids int overflow across many samples; the cast truncates
            // toward zero, so samples 1 and 2 give 1.
            this.avg = (int) (average / this.throughput);
        }
        else {
            // An empty list yields zero for all three statistics.
            this.percentile = 0;
            this.avg = 0;
        }
    }
    
    public byte[] toByteArray() throws JvInvalidData {
        byte[] data = new byte[12];
        // The low byte comes first. Masking and shifting isolate each byte, and the byte cast
        // keeps only the low eight bits, so negative values encode as their two's-complement
        // bytes.
        data[0] = (byte) (avg & 0xFF);
        data[1] = (byte) ((avg & 0xFF00) >> 8);
        data[2] = (byte) ((avg & 0xFF0000) >> 16);
        data[3] = (byte) ((avg & 0xFF000000) >> 24);

        data[4] = (byte) (percentile & 0xFF);
        data[5] = (byte) ((percentile & 0xFF00) >> 8);
        data[6] = (byte) ((percentile & 0xFF0000) >> 16);
        data[7] = (byte) ((percentile & 0xFF000000) >> 24);

        data[8] = (byte) (throughput & 0xFF);
        data[9] = (byte) ((throughput & 0xFF00) >> 8);
        data[10] = (byte) ((throughput & 0xFF0000) >> 16);
        data[11] = (byte) ((throughput & 0xFF000000) >> 24);
        return data;
    }

}
