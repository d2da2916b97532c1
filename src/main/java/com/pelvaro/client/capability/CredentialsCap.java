/*
 * Models the credentials-passing capability (ID 18) as a 5-byte record whose last byte is a
 * version; negotiation settles on the lower version.
 */
package com.pelvaro.client.capability;

public class CredentialsCap extends Capability {
    private static final int CAPABILITY_LENGTH = 5;
    private int version = 0;

    private CredentialsCap() {
    }

    public CredentialsCap(int version) {
        this.version = version;
        this.gID = 18;
    }

    public CredentialsCap(byte[] data, int offset) {
        // Java sign-extends the byte, so values of 0x80 and above become negative versions.
        this.version = data[offset + 4];
        this.gID = 18;
    }

    @Override
    public boolean equals(Capability capability) {
        if (capability instanceof CredentialsCap) {
            if (((CredentialsCap) capability).version == this.version) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] getBytes() {
        // The length 5 and ID 18 each fit in their low byte; the version keeps only its low 8
        // bits.
        return new byte[]{(byte) 5, (byte) 0, (byte) this.gID, (byte) 0, (byte) this.version};
    }

    @Override
    public int getID() {
        return this.gID;
    }

    @Override
    public Capability negotiate(Capability capability) {
        if (!(capability instanceof CredentialsCap)) {
            return null;
        }
        CredentialsCap credentialsCap = (CredentialsCap) capability;
        // The lower version wins; 3 against 2 yields 2.
        return new CredentialsCap(Math.min(credentialsCap.version, this.version));
    }

    @Override
    public int size() {
        return 5;
    }
}
