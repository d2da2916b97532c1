/*
 * Models the drive-mapping acceleration capability (ID 997) as an 8-byte little-endian record:
 * length, ID, a support bitmask and a read-ahead size. The bitmask combines read-ahead (1), async
 * writes (2) and directory caching (4). Instances come from three enable flags, from received
 * bytes, or from negotiate, which keeps only the bits both sides set. Equality and negotiation
 * look only at the mask.
 */
package com.pelvaro.client.capability;

import com.pelvaro.client.util.ByteArrayUtil;

public class CDMAcceleratorCap extends Capability {
    public static final int ASYNC_WRITES_V1_SUPPORTED = 2;
    private static final int CAPABILITY_LENGTH = 8;
    private static final int DEF_MAXREADAHEADK = 168;
    public static final int DIR_CACHING_V1_SUPPORTED = 4;
    public static final int READ_AHEAD_V1_SUPPORTED = 1;
    private boolean enableAsyncWrites;
    private boolean enableDirCaching;
    private boolean enableReadAhead;
    private int maxReadAheadK;
    private int supportMask = 0;

    private CDMAcceleratorCap() {
    }

    /**
     * Each enabled feature ORs its bit into the mask; for example, read-ahead plus directory
     * caching gives 1|4 = 5.
     */
    public CDMAcceleratorCap(boolean enableReadAhead, boolean enableAsyncWrites, boolean enableDirCaching) {
        this.enableReadAhead = enableReadAhead;
        this.enableAsyncWrites = enableAsyncWrites;
        this.enableDirCaching = enableDirCaching;
        if (this.enableReadAhead) {
            this.supportMask |= 1;
        }
        if (this.enableAsyncWrites) {
            this.supportMask |= 2;
        }
        if (this.enableDirCaching) {
            this.supportMask |= 4;
        }
        this.gID = Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION;
    }

    /**
     * Reads the mask at offset+4. maxReadAheadK stays 0 for parsed instances, as it does for the
     * boolean constructor.
     */
    public CDMAcceleratorCap(byte[] data, int offset) {
        this.supportMask = Capability.readUInt2(data, offset + 4);
        Capability.readUInt2(data, offset + 6);
        this.gID = Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION;
    }

    public CDMAcceleratorCap(int supportMask, int maxReadAheadK) {
        this.gID = Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION;
        this.supportMask = supportMask;
        this.maxReadAheadK = maxReadAheadK;
    }

    @Override
    public boolean equals(Capability capability) {
        if (capability instanceof CDMAcceleratorCap) {
            if (((CDMAcceleratorCap) capability).supportMask == this.supportMask) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] getBytes() {
        byte[] data = new byte[8];
        ByteArrayUtil.writeUInt2(data, 0, 8);
        ByteArrayUtil.writeUInt2(data, 2, this.gID);
        ByteArrayUtil.writeUInt2(data, 4, this.supportMask);
        // Bytes 6-7 always carry DEF_MAXREADAHEADK (168), whatever maxReadAheadK holds.
        ByteArrayUtil.writeUInt2(data, 6, 168);
        return data;
    }

    @Override
    public int getID() {
        return this.gID;
    }

    public int getMaxReadAheadK() {
        return this.maxReadAheadK;
    }

    @Override
    public Capability negotiate(Capability capability) {
        if (!(capability instanceof CDMAcceleratorCap)) {
            return null;
        }
        CDMAcceleratorCap cDMAcceleratorCap = (CDMAcceleratorCap) capability;
        // Keeps only the features both sides support. For example, 7 & 3 = 3 leaves read-ahead and
        // async writes. The read-ahead size is set to 168.
        return new CDMAcceleratorCap(cDMAcceleratorCap.supportMask & this.supportMask, DEF_MAXREADAHEADK);
    }

    @Override
    public int size() {
        return 8;
    }
}
