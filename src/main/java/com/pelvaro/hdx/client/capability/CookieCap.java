/*
 * Holds the cookie capability (ID 10): a maximum size and a timeout stored as acrTimeout. Defaults
 * come from the no-argument constructor. Parsed values depend on the block's version byte, and
 * negotiation copies the argument's values through the private copy constructor.
 */
package com.pelvaro.hdx.client.capability;

public class CookieCap extends Capability {

    private static final int SIZE = 8;
    private int acrTimeout;
    private int maxSize;

    private CookieCap(CookieCap source) {
        this.gID = 10;
        this.maxSize = source.maxSize;
        this.acrTimeout = source.acrTimeout;
    }

    public CookieCap() {
        this.gID = 10;
        // Defaults: maxSize 65535, the largest value the 16-bit field holds, and acrTimeout 30.
        this.maxSize = 65535;
        this.acrTimeout = 30;
    }

    public CookieCap(byte[] data, int start) {
        this.gID = 10;
        // A version 0 block carries no size, so maxSize is 0. Blocks below version 2 carry no
        // timeout, so acrTimeout falls back to 120.
        int version = data[start + 4] & 255;
        if (version >= 1) {
            this.maxSize = Capability.readUInt2(data, start + 6);
        } else {
            this.maxSize = 0;
        }
        if (version >= 2) {
            this.acrTimeout = Capability.readUInt2(data, start + 8);
        } else {
            this.acrTimeout = 120;
        }
    }

    
    @Override
    public boolean equals(Capability cap) {
        return (cap instanceof CookieCap) && ((CookieCap) cap).maxSize == this.maxSize && ((CookieCap) cap).acrTimeout == this.acrTimeout;
    }

    public int getAcrTimeout() {
        return this.acrTimeout;
    }

    
    @Override
    public byte[] getBytes() {
        // Eight bytes: length 8, the ID, version 2, then maxSize as low byte and high byte, so
        // 65535 becomes 0xFF, 0xFF.
        byte[] buf = {8, 0, (byte) this.gID, 0, 2, 0, (byte) this.maxSize, (byte) (this.maxSize >> 8)};
        return buf;
    }

    
    @Override
    public int getID() {
        return this.gID;
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    
    @Override
    public Capability negotiate(Capability clientCap) {
        if (!(clientCap instanceof CookieCap)) {
            return null;
        }
        // Returns a copy of the argument and ignores this instance's values. In CapabilityList
        // negotiation, the argument is the entry from the list negotiateWithClient was called on.
        return new CookieCap((CookieCap) clientCap);
    }

    
    @Override
    public int size() {
        return 8;
    }
}
