/*
 * Base type for the capability blocks exchanged as a list. Each subclass stores its wire ID in
 * gID, serializes itself through getBytes into size() bytes, and builds a result from another
 * instance in negotiate. CapabilityList dispatches on the ID constants here when parsing. The
 * static readers decode the little-endian fields, and in the shown blocks the first two 16-bit
 * fields are the length and the ID.
 */
package com.pelvaro.hdx.client.capability;

public abstract class Capability {

    /**
     * Wire IDs found in bytes 2-3 of each block; CapabilityList.readWDCapabilityList maps them to
     * subclasses.
     */
    public static final int CAPABILITY_AZURE_AD_SSO = 48;
    public static final int CAPABILITY_BUFFER_RESIZE = 40;
    public static final int CAPABILITY_CHANNEL_MONITORING = 6;
    public static final int CAPABILITY_COOKIE = 10;
    public static final int CAPABILITY_DRIVE_MAPPING_ACCELERATION = 997;
    public static final int CAPABILITY_EUKS = 20;
    public static final int CAPABILITY_EXTENDED_TERMINATE = 28;
    public static final int CAPABILITY_HIGH_THROUGHPUT = 16;
    public static final int CAPABILITY_INTELLIMOUSE = 4;
    public static final int CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT = 9;
    public static final int CAPABILITY_MAX_VIDEO = 19;
    public static final int CAPABILITY_MTU = 1;
    public static final int CAPABILITY_MTU_DISCOVERY = 43;
    public static final int CAPABILITY_NSAP_SUPPORTED = 41;
    public static final int CAPABILITY_QOS = 45;
    public static final int CAPABILITY_REDUCERS_SUPPORTED = 2;
    public static final int CAPABILITY_SEAMLESS = 3;
    public static final int CAPABILITY_SECUREICA2 = 49;
    public static final int CAPABILITY_SERVER_VERSION = 13;
    public static final int CAPABILITY_SSL_PACKET_OVERHEAD = 17;
    public static final int CAPABILITY_TIME_ZONE = 8;
    public static final int CAPABILITY_TS_LICENSING_INFO = 22;
    public static final int CAPABILITY_TW2_DISK_CACHE = 12;
    public static final int CAPABILITY_WD_CREDENTIALS_PASSING = 18;
    /**
     * Set by each subclass constructor and returned by getID.
     */
    protected int gID;

    /**
     * Routes Object equality to the typed equals, so Vector operations such as removeElement use
     * each subclass's field comparison.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Capability) {
            return equals((Capability) obj);
        }
        return false;
    }

    public abstract boolean equals(Capability capability);

    public abstract byte[] getBytes();

    public abstract int getID();

    public abstract Capability negotiate(Capability capability);

    public abstract int size();

    /**
     * Unsigned 16-bit little-endian read. For example, bytes 0x34, 0x12 give 0x1234 = 4660.
     * Masking with 255 stops bytes above 127 from sign-extending.
     */
    public static final int readUInt2(byte[] data, int start) {
        return (data[start] & 255) | ((data[start + 1] & 255) << 8);
    }

    /**
     * 32-bit little-endian read. The result is a Java int, so a top byte of 0x80 or more yields a
     * negative value.
     */
    public static final int readUInt4(byte[] data, int start) {
        return (data[start] & 255) | ((data[start + 1] & 255) << 8) | ((data[start + 2] & 255) << 16) | ((data[start + 3] & 255) << 24);
    }
}
