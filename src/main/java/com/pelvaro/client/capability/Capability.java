/*
 * Base for capability records exchanged as little-endian blocks, each starting with a 2-byte
 * length and a 2-byte ID. Subclasses set gID, serialize with getBytes, report their size and
 * negotiate against a peer's record. The static readers decode their fields from received bytes.
 */
package com.pelvaro.client.capability;

public abstract class Capability {
    public static final int CAPABILITY_CHANNEL_MONITORING = 6;
    public static final int CAPABILITY_COOKIE = 10;
    public static final int CAPABILITY_DRIVE_MAPPING_ACCELERATION = 997;
    public static final int CAPABILITY_EUKS = 20;
    public static final int CAPABILITY_HIGH_THROUGHPUT = 16;
    public static final int CAPABILITY_INTELLIMOUSE = 4;
    public static final int CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT = 9;
    public static final int CAPABILITY_MAX_VIDEO = 19;
    public static final int CAPABILITY_MTU = 1;
    public static final int CAPABILITY_REDUCERS_SUPPORTED = 2;
    public static final int CAPABILITY_SEAMLESS = 3;
    public static final int CAPABILITY_SERVER_VERSION = 13;
    public static final int CAPABILITY_SSL_PACKET_OVERHEAD = 17;
    public static final int CAPABILITY_TIME_ZONE = 8;
    public static final int CAPABILITY_TS_LICENSING_INFO = 22;
    public static final int CAPABILITY_TW2_DISK_CACHE = 12;
    public static final int CAPABILITY_WD_CREDENTIALS_PASSING = 18;
    protected int gID;

    /**
     * Little-endian: the bytes 0x08, 0x00 give 8. The result is always in 0..65535.
     */
    public static final int readUInt2(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    /**
     * Little-endian 32-bit read; a top byte of 0x80 or more makes the int negative.
     */
    public static final int readUInt4(byte[] data, int offset) {
        return (((data[offset] & 255) | ((data[offset + 1] & 255) << 8)) | ((data[offset + 2] & 255) << 16)) | ((data[offset + 3] & 255) << 24);
    }

    public abstract boolean equals(Capability capability);

    /**
     * Final, so collection lookups such as Vector.removeElement go through the subclass's
     * equals(Capability). Any non-Capability compares unequal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Capability) {
            return equals((Capability) obj);
        }
        return false;
    }

    public abstract byte[] getBytes();

    public abstract int getID();

    public abstract Capability negotiate(Capability capability);

    public abstract int size();
}
