/*
 * Parses an address or range once into network and broadcast values, held as unsigned 32-bit
 * numbers in longs. Addresses are then tested through inner Range objects, which read the
 * matcher's current inclusive flag on each call.
 */
package com.pelvaro.sdk.appcore.dispatch;

/**
 * Matches IPv4 addresses against one address or CIDR range ("10.1.0.0/16"). By default the first
 * (network) and last (broadcast) addresses of a range are outside it; setInclusive(true) counts
 * them in, except the network address when excludeRangeRootAddress is set.
 */
public class IpRangeMatcher {
    private final long network;
    private final long broadcast;
    private final int prefixLength;
    private final boolean excludeRangeRootAddress;
    private boolean inclusive;

    public IpRangeMatcher(String ipOrCidr, boolean excludeRangeRootAddress) {
        String[] parts = ipOrCidr.trim().split("/");
        // Without a prefix the input is a single address, /32.
        prefixLength = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 32;
        long mask = prefixLength == 0 ? 0 : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
        network = toLong(parts[0]) & mask;
        broadcast = network | (~mask & 0xFFFFFFFFL);
        this.excludeRangeRootAddress = excludeRangeRootAddress;
    }

    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

    public Range getRange() {
        return new Range();
    }

    public class Range {
        public boolean contains(String ip) {
            long value = toLong(ip);
            if (value < network || value > broadcast) {
                return false;
            }
            // /31 and /32 have no separate network or broadcast address to leave out, so every
            // address in them matches.
            if (prefixLength >= 31) {
                return true;
            }
            if (value == network) {
                return inclusive && !excludeRangeRootAddress;
            }
            // Interior addresses always match; the broadcast address matches only when inclusive.
            return value != broadcast || inclusive;
        }
    }

    private static long toLong(String ip) {
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String octet : octets) {
            int part = Integer.parseInt(octet);
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            value = (value << 8) | part;
        }
        return value;
    }
}
