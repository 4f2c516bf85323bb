/*
 * Wraps an IP address string and orders wrappers by address value instead of text. compareTo sorts
 * null addresses first and parses both strings with InetAddress. It then compares address length,
 * then unsigned bytes, and falls back to string order only when the bytes match.
 */
package com.intel.console.server.bean;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class IpString extends BaseBean implements Comparable<IpString> {

    private static final long serialVersionUID = -6001224241258392172L;

    private String ip;

    @Override
    public String toString() {
        return ip == null ? "" : ip;
    }

    public IpString(String ip) {
        this.ip = ip;
    }

    public IpString() {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public int compareTo(IpString otherIpString) {
        if(otherIpString == null || (ip != null && otherIpString.ip == null))
            return 1;
        if(ip == null)
            return otherIpString.ip == null ? 0 : -1;

        try {
            InetAddress thisInetAddr = InetAddress.getByName(ip);
            InetAddress otherInetAddr = InetAddress.getByName(otherIpString.ip);
            byte[] thisAddr = thisInetAddr.getAddress();
            byte[] otherAddr = otherInetAddr.getAddress();

            // IPv4-compatible IPv6 addresses are cut to their last four bytes, so they compare
            // like the plain IPv4 form.
            if (thisInetAddr instanceof Inet6Address && ((Inet6Address) thisInetAddr).isIPv4CompatibleAddress())
                thisAddr = Arrays.copyOfRange(thisAddr, thisAddr.length - 4, thisAddr.length);
            if (otherInetAddr instanceof Inet6Address && ((Inet6Address) otherInetAddr).isIPv4CompatibleAddress())
                otherAddr = Arrays.copyOfRange(otherAddr, otherAddr.length - 4, otherAddr.length);

            // Different lengths decide the order here: IPv4 sorts before IPv6 because 4 - 16 gives
            // -12.
            if(thisAddr.length != otherAddr.length)
                return thisAddr.length - otherAddr.length;

            for (int i = 0; i < thisAddr.length; i++) {
                if (thisAddr[i] != otherAddr[i]) {
                    return (thisAddr[i] & 0xFF) - (otherAddr[i] & 0xFF);
                }
            }
            return ip.compareTo(otherIpString.ip);
        }
        catch (UnknownHostException e) {
            // An address that cannot be parsed or resolved compares as equal to anything.
            return 0;
        }
    }
}
