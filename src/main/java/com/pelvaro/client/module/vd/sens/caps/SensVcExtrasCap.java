/*
 * Holds the extras capability (id 3) as a 16-bit bitmask. createFromStream reads the mask as an
 * unsigned two-byte value once the VDCapHead has already been read. serialize writes a VDCapHead
 * with id 3 and size 6, then the mask in little-endian order, and returns the offset past it.
 */
package com.pelvaro.client.module.vd.sens.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianUtils;

import java.io.EOFException;

public class SensVcExtrasCap extends WireCap
{
    // Bitmask of supported extras
    private int m_extrasSupported;
    /**
     * Size value passed to VDCapHead.serialize for this cap.
     */
    private static final int CAP_SIZE = 6 /* size of the following data fields */;

    public static SensVcExtrasCap createFromStream(VirtualStream stream) throws EOFException
    {
        SensVcExtrasCap result = new SensVcExtrasCap();
        result.m_extrasSupported = stream.readUInt2();
        return result;
    }

    public int getM_extrasSupported()
    {
        return m_extrasSupported;
    }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] dest, int destOffset)
    {
        int result = VDCapHead.serialize(dest, destOffset, 3, this.getSize());
        result = LittleEndianUtils.writeInt16At(dest, result, m_extrasSupported);
        return result;
    }

    public void setM_extrasSupported(int m_extrasSupported)
    {
        this.m_extrasSupported = m_extrasSupported;
    }

    @Override
    public String toString()
    {
        String result = "SENSVC_CAPID_LOCEXTRAS. Location extras supported = ";
        // Only bit 1 is named; any other set bits are left out of the text.
        if ((m_extrasSupported & 1) != 0)
        {
            result += "SENSVC_EXTRAS_LOCATION ";
        }
        return result;
    }
}
