/*
 * Immutable pairing of an IP string with an integer probability value.
 */
package com.intel.dcm.jonesview.common;

public class ClientsInfo {
    
    public final String ip;
    public final int probability;
    
    public ClientsInfo(String ip, int probability) {
        this.ip = ip;
        this.probability = probability;
    }
    
}
