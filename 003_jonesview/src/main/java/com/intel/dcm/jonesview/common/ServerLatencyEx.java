/*
 * Aggregates one service's latency report and converts it to and from a single byte block. The
 * report holds an integer pt, overall statistics, and per-address statistics for front ends and
 * back ends. The layout is pt as a 4-byte little-endian int, then 12 bytes of overall statistics,
 * then one unsigned byte each for the front-end and back-end counts. After that come 16-byte
 * address records, all front ends followed by all back ends. Objects are built either from bytes
 * or through the no-argument constructor and setters, which must supply every part before
 * toByteArray is called.
 */
package com.intel.dcm.jonesview.common;

import com.intel.dcm.jonesview.common.exception.JvInvalidData;

import java.util.Arrays;

public class ServerLatencyEx {
    
    private int pt;
    private LatencyInfoWithIdentify[] frontEnds;
    private LatencyInfoWithIdentify[] backEnds;
    private LatencyInfo perServiceLatency;
    
    @Override
    public String toString() {
        return "ServerLatency [pt=" + pt + ", perServiceLatency=" + perServiceLatency + ", frontEnds="
                + Arrays.toString(frontEnds) + ", backEnds=" + Arrays.toString(backEnds) + "]";
    }
    
    /**
     * Leaves the arrays and statistics null until the setters are called.
     */
    public ServerLatencyEx() {
        
    }

    public ServerLatencyEx(byte[] data) throws JvInvalidData {
        // This first check only rules out blocks that cannot hold the 18-byte header plus whole
        // 16-byte records; the exact size is checked once the counts are read.
        if (null == data || data.length < 18 || (data.length - 18) % 16 != 0) {
            throw new JvInvalidData(
                    "Length should greater than or equal to 18 to create ServerLatency");
        }
        this.pt = (0xFF & data[0]) + ((0xFF & data[1]) << 8) + ((0xFF & data[2]) << 16)
                + ((0xFF & data[3]) << 24);
        this.perServiceLatency = new LatencyInfo(Arrays.copyOfRange(data, 4, 16));

        // Each count is read unsigned, from 0 to 255.
        int frontEndCount = 0xFF & data[16];
        int backEndCount = 0xFF & data[17];
        // With 2 front ends and 1 back end the block must be 18 + 3*16 = 66 bytes.
        if (data.length != 18 + (frontEndCount + backEndCount) * 16) {
            throw new JvInvalidData("Length does not match the number of frontEnds and backEnds");
        }
        this.frontEnds = new LatencyInfoWithIdentify[frontEndCount];
        this.backEnds = new LatencyInfoWithIdentify[backEndCount];
        int index = 18;
        for (int i = 0; i < this.frontEnds.length; i++) {
            this.frontEnds[i] = new LatencyInfoWithIdentify(Arrays.copyOfRange(data, index + i * 16,
                    index + i * 16 + 16));
        }
        // Back-end records start right after the last front-end record, at 18 + frontEndCount*16.
        index += this.frontEnds.length * 16;
        for (int i = 0; i < this.backEnds.length; i++) {
            this.backEnds[i] = new LatencyInfoWithIdentify(Arrays.copyOfRange(data, index + i * 16,
                    index + i * 16 + 16));
        }
    }

    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public LatencyInfoWithIdentify[] getFrontEnds() {
        return frontEnds;
    }
    
    public void setFrontEnds(LatencyInfoWithIdentify[] frontEnds) {
        this.frontEnds = frontEnds;
    }
    
    public LatencyInfoWithIdentify[] getBackEnds() {
        return backEnds;
    }
    
    public void setBackEnds(LatencyInfoWithIdentify[] backEnds) {
        this.backEnds = backEnds;
    }
    
    public LatencyInfo getPerServiceLatency() {
        return perServiceLatency;
    }

    public void setPerServiceLatency(LatencyInfo perServiceLatency) {
        this.perServiceLatency = perServiceLatency;
    }

    public byte[] toByteArray() throws JvInvalidData {
        if (null == this.frontEnds || null == this.backEnds) {
            throw new JvInvalidData("frontEnds or backEnds cannot be null");
        }
        // The size follows the same formula used in parsing, so the output decodes back through
        // the byte constructor.
        byte[] data = new byte[18 + (this.frontEnds.length + this.backEnds.length) * 16];
        data[0] = (byte) (this.pt & 0xFF);
        data[1] = (byte) ((this.pt & 0xFF00) >> 8);
        data[2] = (byte) ((this.pt & 0xFF0000) >> 16);
        data[3] = (byte) ((this.pt & 0xFF000000) >> 24);
        
        int index = 4;
        for (byte b : this.perServiceLatency.toByteArray()) {
            data[index++] = b;
        }
        
        // The counts are written as single bytes, so only arrays of up to 255 entries are
        // represented exactly.
        data[index++] = (byte) this.frontEnds.length;
        data[index++] = (byte) this.backEnds.length;
        
        for (int i = 0; i < this.frontEnds.length; i++) {
            // Each element's own toByteArray can throw, for example on the all-clients identifier,
            // which aborts the whole conversion.
            for (byte b : this.frontEnds[i].toByteArray()) {
                data[index++] = b;
            }
        }
        
        for (int i = 0; i < this.backEnds.length; i++) {
            for (byte b : this.backEnds[i].toByteArray()) {
                data[index++] = b;
            }
        }
        
        return data;
    }

}
