/*
 * Holds the credentials-passing capability (ID 18), whose only content is a one-byte version in a
 * 5-byte block; negotiation settles on the lower of the two versions.
 */
package com.pelvaro.hdx.client.capability;

public class CredentialsCap extends Capability {

    private static final int CAPABILITY_LENGTH = 5;
    private int version;

    private CredentialsCap() {
        this.version = 0;
    }

    public CredentialsCap(byte[] data, int start) {
        this.version = 0;
        // Reads the single version byte that follows the length and ID fields.
        this.version = data[start + 4];
        this.gID = 18;
    }

    public CredentialsCap(int ver) {
        this.version = ver;
        this.gID = 18;
    }

    
    @Override
    public boolean equals(Capability cap) {
        return (cap instanceof CredentialsCap) && ((CredentialsCap) cap).version == this.version;
    }

    
    @Override
    public byte[] getBytes() {
        // Length 5, the ID in the low byte of bytes 2-3, then the version byte.
        byte[] buf = {CAPABILITY_LENGTH, 0, (byte) this.gID, 0, (byte) this.version};
        return buf;
    }

    
    @Override
    public int getID() {
        return this.gID;
    }

    
    @Override
    public Capability negotiate(Capability serverCap) {
        if (serverCap instanceof CredentialsCap) {
            CredentialsCap hc = (CredentialsCap) serverCap;
            // The lower version wins, so versions 3 and 2 negotiate to 2. Any other capability
            // type yields null, which CapabilityList drops.
            return new CredentialsCap(Math.min(hc.version, this.version));
        }
        return null;
    }

    
    @Override
    public int size() {
        return CAPABILITY_LENGTH;
    }
}
