/*
 * Carries a high-throughput capability with ID 16 as a 12-byte record: a two-bit support mask, a
 * maximum packet length and a line-loading percentage. Instances come from defaults, from explicit
 * values, or from parsing a received record. negotiate merges this capability with the peer's, and
 * canDoHighThroughput reports whether both mask bits survived.
 */
package com.pelvaro.client.capability;

public class HighThroughputCap extends Capability
{
    private static final int HIGH_THROUGHPUT_VERSION       = 0x00;
    private static final int SUPPORT_HIGH_THROUGHPUT_CDM   = 0x01;    
    private static final int SUPPORT_HIGH_THROUGHPUT_CPM   = 0x02;

    private int supportMask;
    private int maxICAPacketLength;
    private int lineLoadingPercent;
    
    public HighThroughputCap()
    {
    	super();
        gID = 16;
        // The default mask is 0x03, with both bits set, so a default instance reports
        // canDoHighThroughput as true.
        supportMask = SUPPORT_HIGH_THROUGHPUT_CPM | SUPPORT_HIGH_THROUGHPUT_CDM;
        maxICAPacketLength = 1460;
        lineLoadingPercent = 0;
    }

    public boolean canDoHighThroughput()
    {
        // The mask must equal exactly 0x03; a mask such as 0x07 with an extra bit also gives
        // false.
        return (supportMask == (SUPPORT_HIGH_THROUGHPUT_CPM | SUPPORT_HIGH_THROUGHPUT_CDM));
    }
    
    @Override
    public boolean equals(Capability other)
    {
        if (other instanceof HighThroughputCap)
        {
            HighThroughputCap hiTp = (HighThroughputCap)other;
            // Only the support mask is compared; packet length and line-loading percent are
            // ignored.
            return hiTp.supportMask == supportMask;
        }

        return false;
    }
    
    @Override
    public byte[] getBytes()
    {
        // Layout: byte 0 holds the length (12), byte 2 the ID, bytes 4-7 the mask, 8-9 the packet
        // length and 10-11 the line-loading percent, all little-endian. Only the low 16 bits of
        // the last two fields are written, so 1460 becomes 0xB4 0x05.
        byte[] bytes = new byte[12];
        int offset = 0;
        int bmap = 0;
        
        bytes[offset++] = (byte)bytes.length;
        bytes[offset++] = 0;
        bytes[offset++] = (byte)gID;
        bytes[offset++] = 0;

        bmap = supportMask;
        bytes[offset++] = (byte)(0xFF & bmap);
        bytes[offset++] = (byte)((0xFF00 & bmap) >>> 8);
        bytes[offset++] = (byte)((0xFF0000 & bmap) >>> 16);
        bytes[offset++] = (byte)((0xFF000000 & bmap) >>> 24);
        
        bmap = maxICAPacketLength;
        bytes[offset++] = (byte)(0xFF & bmap);
        bytes[offset++] = (byte)((0xFF00 & bmap) >>> 8);          

        bmap = lineLoadingPercent;
        bytes[offset++] = (byte)(0xFF & bmap);
        bytes[offset++] = (byte)((0xFF00 & bmap) >>> 8);           
    
        return bytes;
    }

    @Override
    public int getID()
    {
        return gID;
    }

    @Override
    public Capability negotiate(Capability other)
    {
        if (! (other instanceof HighThroughputCap))
            return null;

        HighThroughputCap newCap = (HighThroughputCap)other;
        // The mask bits are intersected, so 0x03 against a peer's 0x01 gives 0x01, and
        // canDoHighThroughput becomes false. Packet length and line-loading percent are taken from
        // the peer unchanged.
        return new HighThroughputCap(newCap.supportMask & supportMask,
                newCap.maxICAPacketLength,
                newCap.lineLoadingPercent);
    }

    /**
     * offset points at the record's length byte. The fields are read at offset + 4, 8 and 10,
     * mirroring getBytes.
     */
    public HighThroughputCap(byte[] bytes, int offset)
    {
        super();
        gID = 16;
        supportMask = readUInt4(bytes, 4 + offset);
        maxICAPacketLength = readUInt2(bytes, 8 + offset);
        lineLoadingPercent = readUInt2(bytes, 10 + offset);
    }
    
    public HighThroughputCap(int supportMask, int maxICAPacketLength, int lineLoadingPercent)
    {
        super();
        gID = 16;
        this.supportMask = supportMask;
        this.maxICAPacketLength = maxICAPacketLength;
        this.lineLoadingPercent = lineLoadingPercent;
    }

    @Override
    public int size()
    {
        return 12;
    }
    
}
