/*
 * Holds one record of comma-separated latency data and converts between text lines and entries.
 * toJVData splits a line into columns and builds an entry only for status "complete", while
 * toString writes the same column order back. A complete entry's text therefore parses into an
 * equal-valued entry, except that mark comes back null and both times are rounded to six decimals.
 * A second constructor fills every column except client, times and mark with fixed values.
 */
package com.intel.dcm.jonesview.common;

import com.intel.dcm.jonesview.common.exception.JvInvalidData;

import java.util.Random;

public class JvDataEntry {

    // Line layout:
    // status: clientIP, clientTCPPort, serverIP, serverTCPPort, ipIdent, tcpSeqNum, txTimeOfRequest, latency[, mark]
 
    public final String status;
    public final String clientIP;
    public final int clientTCPPort;
    public final String serverIP;
    public final int serverTCPPort;
    public final int ipIdent;
    public final long tcpSeqNum;
    public final double txTimeOfRequest;
    public final double latency;
    public final String mark;


    public JvDataEntry(String status, String clientIP, int clientTCPPort, String serverIP, int serverTCPPort,
            int ipIdent, long tcpSeqNum, double txTimeOfRequest, double latency, String mark) {
        this.status = status;
        this.clientIP = clientIP;
        this.clientTCPPort = clientTCPPort;
        this.serverIP = serverIP;
        this.serverTCPPort = serverTCPPort;
        this.ipIdent = ipIdent;
        this.tcpSeqNum = tcpSeqNum;
        this.txTimeOfRequest = txTimeOfRequest;
        this.latency = latency;
        this.mark = mark;
    }

    /**
     * Creates a "complete" entry with fixed values for all fields except the given ones
     * and a random server port between 20 and 24.
     */
    public JvDataEntry(String client, double txTimeOfRequest, double latency, String mark) {
        Random rnd = new Random();
        this.status = "complete";
        this.clientIP = client;
        this.clientTCPPort = 23456;
        this.serverIP = "192.168.1.1";
        this.serverTCPPort = rnd.nextInt(5) + 20;
        this.ipIdent = 12345;
        this.tcpSeqNum = 123456789;
        this.txTimeOfRequest = txTimeOfRequest;
        this.latency = latency;
        this.mark = mark;
    }

    // Returns null for lines whose status is not "complete".
    public static JvDataEntry toJVData(String jvInfo) throws JvInvalidData {
        if (null == jvInfo) {
            throw new JvInvalidData("Data is null");
        }

        // Columns beyond the eighth, such as a trailing mark, are accepted but never read, so
        // every parsed entry has a null mark.
        String[] parts = jvInfo.split(",");
        if (parts.length < 8) {
            throw new JvInvalidData("Invalid data line: " + jvInfo);
        }

        // first column is "status: clientIP"
        String[] clientInfo = parts[0].split(":");
        if (clientInfo.length != 2) {
            throw new JvInvalidData("Invalid client info: " + jvInfo);
        }

        JvDataEntry data = null;
        try {
            // Status matching ignores case and surrounding spaces, and the trimmed spelling is
            // kept. Any other status still has to pass the column and colon checks above, but it
            // yields null rather than an error.
            if (clientInfo[0].trim().compareToIgnoreCase("complete") == 0) {
                data = new JvDataEntry(clientInfo[0].trim(), clientInfo[1].trim(),
                        Integer.parseInt(parts[1].trim()), parts[2].trim(), Integer.parseInt(parts[3]
                                .trim()), Integer.parseInt(parts[4].trim()),
                        Long.parseLong(parts[5].trim()), Double.parseDouble(parts[6].trim()),
                        Double.parseDouble(parts[7].trim()), null);
            }
            
            return data;

        }
        catch (NumberFormatException e) {
            // An unparsable port, ident, sequence or time column surfaces as JvInvalidData
            // carrying the parser's message and the whole line.
            throw new JvInvalidData("Invalid data, " + e.getMessage() + ": " + jvInfo);
        }
    }
    
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append(status).append(": ");
        builder.append(clientIP).append(", ");
        builder.append(clientTCPPort).append(", ");
        builder.append(serverIP).append(", ");
        builder.append(serverTCPPort).append(", ");
        builder.append(ipIdent).append(", ");
        builder.append(tcpSeqNum).append(", ");
        // Times are fixed to six decimals, so 1.5 is written as 1.500000 and finer precision is
        // lost on a round trip through toJVData.
        builder.append(String.format("%.06f", txTimeOfRequest)).append(", ");
        builder.append(String.format("%.06f", latency));
        // The mark column is written only when present, giving nine columns instead of eight.
        if (mark != null) {
        	builder.append(", ").append(mark);
        }
        return builder.toString();
    }

}
