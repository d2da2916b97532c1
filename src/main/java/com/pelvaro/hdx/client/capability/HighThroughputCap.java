/*
 * Carries high-throughput settings (a support bit mask, a maximum packet length and a line-loading
 * value) as local defaults, parsed from a 12-byte block, or produced by negotiate. Negotiation
 * ANDs the two masks and takes the length and loading from the peer. canDoHighThroughput then
 * checks whether both support bits survived.
 */
package com.pelvaro.hdx.client.capability;

/**
 *
 * A capability class that negotiates the High Throughput
 */
public class HighThroughputCap extends Capability
{
    private static final int HIGH_THROUGHPUT_VERSION = 0x00;

    private static final int SUPPORT_HIGH_THROUGHPUT_CDM = 0x01;
    private static final int SUPPORT_HIGH_THROUGHPUT_CPM = 0x02;
    
    private int supportMask;
    private int maxICAPacketLength;
    private int lineLoadingPercent;
    
    /**
     * A constructor to initialize advertized HighThroughput values
     */
    public HighThroughputCap() 
    {
        gID = 16; // high throughput capability id
        
        // Both support bits give mask 0x03; 1460 is advertised as the packet length and 0 as the
        // line loading.
        supportMask = SUPPORT_HIGH_THROUGHPUT_CDM | SUPPORT_HIGH_THROUGHPUT_CPM;
        maxICAPacketLength = 1460;
        lineLoadingPercent = 0;
    }

    /**
     * Method HighThroughputCap
     * @param _data
     * @param _offset
     */
    public HighThroughputCap(byte[] _data, int _offset)
    {
        gID = 16;
        
        // Offsets 4, 8 and 10 match the 4-, 2- and 2-byte slots getBytes writes.
        supportMask = Capability.readUInt4(_data,_offset+4);
        maxICAPacketLength = Capability.readUInt2(_data, _offset+8);
        lineLoadingPercent = Capability.readUInt2(_data, _offset+10);
    }

    /**
     * Method HighThroughputCap
     * @param _supportMask
     * @param _maxICAPacketLength
     * @param _lineLoadingPercent
     */
    private HighThroughputCap(int _supportMask, int _maxICAPacketLength, int _lineLoadingPercent) 
    {
        gID = 16;
        
        supportMask = _supportMask;
        maxICAPacketLength = _maxICAPacketLength;
        lineLoadingPercent = _lineLoadingPercent;
    }
    
    /**
     * Method canDoHighThroughput
     * @return boolean
     */
    public boolean canDoHighThroughput()
    {
        // The mask must equal 0x03 exactly: 0x01 alone gives false, and so does 0x07, because the
        // extra bit breaks the equality.
        return supportMask == (SUPPORT_HIGH_THROUGHPUT_CDM | SUPPORT_HIGH_THROUGHPUT_CPM);
    }
    
    
    /**
     * Method equals.
     * @param cap
     * @return boolean
     */
    public boolean equals(Capability cap)
    {
        // Only the support mask is compared; packet length and line loading do not affect
        // equality.
        return ((cap instanceof HighThroughputCap) &&
                    ((HighThroughputCap)cap).supportMask == supportMask);
    }

    /**
     * Method getBytes.
     * @return byte[]
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[12];

        int id = gID;
        bytes[0] = 12;
        bytes[1] = 0;
        // Only the low byte of the id is written and byte 3 stays zero, which is enough for id 16.
        bytes[2] = (byte)id;
        bytes[3] = 0;

        int si = supportMask;
        bytes[4] = (byte)(si & 0x000000FF);
        bytes[5] = (byte)((si >>> 8) & 0x000000FF);
        bytes[6] = (byte)((si >>> 16) & 0x000000FF);
        bytes[7] = (byte)((si >>> 24) & 0x000000FF);

        int pl = maxICAPacketLength;
        bytes[8] = (byte) (pl & 0x000000FF);
        bytes[9] = (byte)((pl >>> 8) & 0x000000FF);

        int ll = lineLoadingPercent;
        bytes[10] = (byte) (ll &  0x000000FF);
        bytes[11] = (byte)((ll >>> 8) & 0x000000FF);

        return bytes;
    }

    /**
     * Method getID.
     * @return int
     */
    public int getID()
    {
        return gID;
    }

    /**
     * Method negotiate.
     * @param cap
     * @return Capability
     */
    public Capability negotiate(Capability cap)
    {
        if(cap instanceof HighThroughputCap)
        {
            HighThroughputCap other = (HighThroughputCap) cap;
            // Example: local 0x03 and peer 0x01 give 0x01, so the result's canDoHighThroughput
            // returns false; packet length and line loading are taken from the peer, not from this
            // instance.
            return new HighThroughputCap(supportMask & other.supportMask, other.maxICAPacketLength, other.lineLoadingPercent);
        }
        else
        {
            return null;
        }
    }

    /**
     * Method size.
     * @return int
     */
    public int size()
    {
        return 12;
    }
}
