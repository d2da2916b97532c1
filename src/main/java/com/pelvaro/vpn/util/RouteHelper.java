package com.pelvaro.vpn.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** IPv4 address arithmetic for the tunnel's routes: dotted text, unsigned 32-bit values and CIDR blocks. */
public final class RouteHelper {

    private RouteHelper() {
    }

    /** "10.1.2.3" as the unsigned value 0x0A010203. */
    public static long ipToLong(String ip) {
        long value = 0;
        for (String part : ip.trim().split("\\.")) {
            value = (value << 8) | (Integer.parseInt(part) & 0xff);
        }
        return value;
    }

    /** The dotted form of the low 32 bits. */
    public static String longToIP(long ip) {
        ip &= 0xffffffffL;
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    /** A signed 32-bit address as its unsigned value. */
    public static long intTolong(int ip) {
        return ip & 0xffffffffL;
    }

    public static byte[] ipTobyte(String ip) {
        long value = ipToLong(ip);
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static InetAddress intToInet(long ip) {
        try {
            return InetAddress.getByAddress(ipTobyte(longToIP(ip)));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The fewest CIDR blocks ("a.b.c.d/n") that cover start..end, both included; none when start > end. */
    public static List<String> ipRangeToCIDRList(long start, long end) {
        List<String> blocks = new ArrayList<>();
        while (start <= end) {
            int prefix = 32;
            while (prefix > 0) {
                long size = 1L << (33 - prefix);
                if ((start & (size - 1)) != 0 || start + size - 1 > end) {
                    break;
                }
                prefix--;
            }
            blocks.add(longToIP(start) + "/" + prefix);
            start += 1L << (32 - prefix);
        }
        return blocks;
    }
}
