/*
 * Advertises client licensing information under ID 22 as two 32-bit fields, platform ID and
 * version, in a 12-byte record. The constructor fixes both fields. Instances are only serialized
 * and compared, because negotiation throws.
 */
package com.pelvaro.client.capability;

public class TSLicensingInfoCap extends Capability
{
    private static final int CAPABILITY_LENGTH  = 12;
    private static final int CLIENTLIC_IMAGE_ID_CITRIX  = 0x00010000;
    private static final int CLIENT_OS_ID_OTHER  = 0xFF000000;
    
    private int platformId;
    private int version;
    
    public TSLicensingInfoCap(boolean citrix)
    {
        super();
        gID = 22;
        platformId = 0x00000000;

        // Both fields get 0x00010000 | 0xFF000000 = 0xFF010000, which getBytes writes as 00 00 01
        // FF.
        platformId = CLIENTLIC_IMAGE_ID_CITRIX | CLIENT_OS_ID_OTHER;
        version = CLIENTLIC_IMAGE_ID_CITRIX | CLIENT_OS_ID_OTHER;
    }

    @Override
    public boolean equals(Capability other)
    {
        boolean ret = false;
        if (other instanceof TSLicensingInfoCap)
        {
            TSLicensingInfoCap cap = (TSLicensingInfoCap)other;
            // gID is not compared, but both data fields must match.
            ret = (cap.platformId==platformId && cap.version==version);
        }
        return ret;
    }

    @Override
    public byte[] getBytes()
    {
        byte[] bytes = new byte[CAPABILITY_LENGTH];

        int offset = 0;
        int bmap = 0;
        
        bytes[offset++] = (byte)bytes.length;
        bytes[offset++] = 0;
        
        // The ID is written here as a full little-endian 16-bit value; for 22 that gives 0x16
        // 0x00, the same bytes the other capabilities produce.
        bmap = gID;
        bytes[offset++] = (byte)(0xFF & bmap);
        bytes[offset++] = (byte)((0xFF00 & bmap) >>> 8);

        bmap = platformId;
        
        bytes[offset++] = (byte)(0xFF & bmap);
        bytes[offset++] = (byte)((0xFF00 & bmap) >>> 8);          
        bytes[offset++] = (byte)((0xFF0000 & bmap) >>> 16);
        // Masking with 0xFF000000 and then shifting with >>> keeps the top byte unsigned, so
        // 0xFF010000 yields 0xFF here.
        bytes[offset++] = (byte)((0xFF000000 & bmap) >>> 24);
        
        bmap = version;
        
        bytes[offset++] = (byte)(0xFF & bmap);
        bytes[offset++] = (byte)((0xFF00 & bmap) >>> 8);          
        bytes[offset++] = (byte)((0xFF0000 & bmap) >>> 16);
        bytes[offset++] = (byte)((0xFF000000 & bmap) >>> 24);
    

        return bytes;
    }


    @Override
    public int getID()
    {
        return gID;
    }

    @Override
    /**
     * can't negotiate.  always throw exception.
     */
    public Capability negotiate(Capability other)
    {
        // Callers must handle IllegalArgumentException for every argument, including another
        // TSLicensingInfoCap or null.
        throw new IllegalArgumentException("Cannot negotiate TSLicensingInfo capability");
    }

    @Override
    public int size()
    {
        return CAPABILITY_LENGTH;
    }

}
