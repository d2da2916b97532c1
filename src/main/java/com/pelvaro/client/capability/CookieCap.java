/*
 * Models the cookie capability (ID 10) with a maximum size and a timeout value. The default
 * constructor gives 65535 and 30, parsing reads fields according to the version byte, and
 * negotiate copies the argument's values.
 */
package com.pelvaro.client.capability;

public class CookieCap extends Capability {
    private static final int SIZE = 8;
    private int acrTimeout;
    private int maxSize;

    public CookieCap() {
        this.gID = 10;
        this.maxSize = 65535;
        this.acrTimeout = 30;
    }

    private CookieCap(CookieCap cookieCap) {
        this.gID = 10;
        this.maxSize = cookieCap.maxSize;
        this.acrTimeout = cookieCap.acrTimeout;
    }

    public CookieCap(byte[] data, int offset) {
        this.gID = 10;
        // Version 0 gives maxSize 0, and versions below 2 have no timeout field, which then
        // defaults to 120. A version-1 record with size 4096 parses as 4096 and 120.
        int version = data[offset + 4] & 255;
        if (version >= 1) {
            this.maxSize = Capability.readUInt2(data, offset + 6);
        } else {
            this.maxSize = 0;
        }
        if (version >= 2) {
            this.acrTimeout = Capability.readUInt2(data, offset + 8);
        } else {
            this.acrTimeout = 120;
        }
    }

    @Override
    public boolean equals(Capability capability) {
        if (capability instanceof CookieCap) {
            CookieCap cookieCap = (CookieCap) capability;
            if (cookieCap.maxSize == this.maxSize && cookieCap.acrTimeout == this.acrTimeout) {
                return true;
            }
        }
        return false;
    }

    public int getAcrTimeout() {
        return this.acrTimeout;
    }

    @Override
    public byte[] getBytes() {
        // Writes version 2 with maxSize in bytes 6-7, low byte first, so 65535 becomes 0xFF, 0xFF.
        // The 8-byte record has no room for acrTimeout.
        byte[] data = new byte[8];
        data[0] = (byte) 8;
        data[1] = (byte) 0;
        data[2] = (byte) this.gID;
        data[3] = (byte) 0;
        data[4] = (byte) 2;
        data[5] = (byte) 0;
        data[6] = (byte) this.maxSize;
        data[7] = (byte) (this.maxSize >> 8);
        return data;
    }

    @Override
    public int getID() {
        return this.gID;
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    @Override
    public Capability negotiate(Capability capability) {
        // Adopts the argument's maxSize and acrTimeout through the private copy constructor, or
        // returns null for any other type.
        return !(capability instanceof CookieCap) ? null : new CookieCap((CookieCap) capability);
    }

    @Override
    public int size() {
        return 8;
    }
}
