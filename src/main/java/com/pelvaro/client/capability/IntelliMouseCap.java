/*
 * Describes mouse features under ID 4 as a 16-bit mask in a 6-byte record, where bit 0x01 marks
 * wheel support. Each constructor stores the mask and derives mouseWheel from it, and equals and
 * canDoMouseWheel then use that flag. negotiate keeps only the features both sides set.
 */
package com.pelvaro.client.capability;

public class IntelliMouseCap extends Capability
{
    public static final int MOUSE_WHEEL = 0x01;

    private int featuresMask;
    private boolean mouseWheel = false;
    
    @Override
    public boolean equals(Capability other)
    {
        boolean ret = false;
        if (other instanceof IntelliMouseCap)
        {
            IntelliMouseCap cap = (IntelliMouseCap)other;
            // Compares the derived wheel flag rather than the full mask, so masks 0x01 and 0x03
            // count as equal.
            ret = (cap.mouseWheel==mouseWheel && (cap.gID==gID));
        }
        return ret;
    }
    
    @Override
    public byte[] getBytes()
    {
        byte[] bytes = new byte[6];
        int offset = 0;
        bytes[offset++] = (byte)bytes.length;
        bytes[offset++] = 0;
        bytes[offset++] = (byte)gID;
        bytes[offset++] = 0;
        
        int bmap = featuresMask;
        
        bytes[offset++] = (byte)(0xFF & bmap);
        // Only the low 16 bits of the mask are written, little-endian.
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
        if (! (other instanceof IntelliMouseCap))
            return null;

        IntelliMouseCap newCap = (IntelliMouseCap)other;
        // This is an intersection: a local 0x01 against a peer's 0x00 gives 0x00, and the new
        // object reports no wheel.
        return new IntelliMouseCap(newCap.featuresMask & featuresMask);
    }

    public IntelliMouseCap(int featuresMask)
    {
        super();
        gID = 4;
        this.featuresMask = featuresMask;
        setupWheelStatus();
    }

    public IntelliMouseCap(byte[] bytes, int offset)
    {
        super();
        gID = 4;
        this.featuresMask = readUInt2(bytes, offset+4);
        setupWheelStatus();
    }
    
    /**
     * This only ever sets the flag to true, relying on the field default of false; each
     * constructor calls it once.
     */
    private void setupWheelStatus()
    {
        if((featuresMask & (0x01)) == 0x01)
        {
            mouseWheel = true;
        }
    }
    public boolean canDoMouseWheel()
    {
        return mouseWheel;
    }
    @Override
    public int size()
    {
        return 6;
    }
}
