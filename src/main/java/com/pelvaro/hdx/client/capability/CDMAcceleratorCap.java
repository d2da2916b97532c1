/*
 * Describes the drive-mapping acceleration capability (ID 997) as a 16-bit flag word with
 * read-ahead, async-write and directory-caching bits. The boolean constructor builds the local
 * offer, and the byte-array constructor parses a received block. negotiate keeps only the bits
 * both sides set. getBytes writes the flags together with a fixed read-ahead size.
 */
package com.pelvaro.hdx.client.capability;

import com.pelvaro.hdx.client.util.LittleEndianUtils;

public class CDMAcceleratorCap extends Capability {

    /**
     * Bit values within capabilityFlags; the boolean constructor sets the same bits using the
     * literals 1, 2 and 4.
     */
    private static final int ASYNC_WRITES_V1_SUPPORTED = 2;
    private static final int CAPABILITY_LENGTH = 8;
    /**
     * Written into bytes 6-7 of every serialized block and passed as the read-ahead value of every
     * negotiated instance.
     */
    private static final int DEF_MAXREADAHEADK = 168;
    private static final int DIR_CACHING_V1_SUPPORTED = 4;
    private static final int READ_AHEAD_V1_SUPPORTED = 1;
    int capabilityFlags;
    private int maxReadAheadK;
    private boolean enableReadAhead;
    private boolean enableAsyncWrites;
    private boolean enableDirCaching;

    public CDMAcceleratorCap(boolean isReadAheadEnabled, boolean isAsyncWritesEnabled, boolean isDirCachingEnabled) {
        this.capabilityFlags = 0;
        this.enableReadAhead = isReadAheadEnabled;
        this.enableAsyncWrites = isAsyncWritesEnabled;
        this.enableDirCaching = isDirCachingEnabled;
        if (isReadAheadEnabled) {
            this.capabilityFlags |= 1;
        }
        if (isAsyncWritesEnabled) {
            this.capabilityFlags |= 2;
        }
        if (isDirCachingEnabled) {
            this.capabilityFlags |= 4;
        }
        this.gID = 997;
    }

    private CDMAcceleratorCap(int flags, int maxReadAheadChunks) {
        this.capabilityFlags = 0;
        this.gID = 997;
        this.capabilityFlags = flags;
        this.maxReadAheadK = maxReadAheadChunks;
    }

    private CDMAcceleratorCap() {
        this.capabilityFlags = 0;
    }

    /**
     * Takes the flags from bytes 4-5 of the block at start. The value at bytes 6-7 is read without
     * being stored, so on this path maxReadAheadK stays 0 and the enable booleans stay false.
     */
    public CDMAcceleratorCap(byte[] data, int start) {
        this.capabilityFlags = 0;
        this.capabilityFlags = Capability.readUInt2(data, start + 4);
        Capability.readUInt2(data, start + 6);
        this.gID = 997;
    }

    
    @Override
    public boolean equals(Capability cap) {
        // Only the flag bits are compared, so a parsed instance and a constructed instance with
        // the same bits are equal even though their other fields differ.
        return (cap instanceof CDMAcceleratorCap) && ((CDMAcceleratorCap) cap).capabilityFlags == this.capabilityFlags;
    }

    
    @Override
    public byte[] getBytes() {
        // Eight bytes, each 16-bit field little-endian: length 8, ID 997, the flags, then
        // DEF_MAXREADAHEADK whatever maxReadAheadK holds.
        byte[] data = new byte[CAPABILITY_LENGTH];
        LittleEndianUtils.writeInt16At(data, 0, CAPABILITY_LENGTH);
        LittleEndianUtils.writeInt16At(data, 2, this.gID);
        LittleEndianUtils.writeInt16At(data, 4, this.capabilityFlags);
        LittleEndianUtils.writeInt16At(data, 6, DEF_MAXREADAHEADK);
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
    public Capability negotiate(Capability clientCap) {
        if (!(clientCap instanceof CDMAcceleratorCap)) {
            return null;
        }
        // Keeps only the features both sides set. For example, host flags 7 (all three) AND client
        // flags 3 give 3, which is read-ahead plus async writes, with maxReadAheadK 168.
        return new CDMAcceleratorCap(this.capabilityFlags & ((CDMAcceleratorCap) clientCap).capabilityFlags, DEF_MAXREADAHEADK);
    }

    
    @Override
    public int size() {
        return CAPABILITY_LENGTH;
    }
}
