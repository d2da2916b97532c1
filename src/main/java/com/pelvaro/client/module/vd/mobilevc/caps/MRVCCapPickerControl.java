/*
 * Carries one two-byte picker support mask. createFromStream reads it, the accessors expose it,
 * serialize writes a VDCapHead header followed by the mask, and toString prints the raw value.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapPickerControl extends WireCap
{
    /**
     * Three two-byte units make 6 bytes, 2 of them for the mask; getSize and the header use the
     * same total.
     */
    private static final int CAP_SIZE = 3*2;

    private int m_picketSupportFlags;


    public static MRVCCapPickerControl createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapPickerControl cap = new MRVCCapPickerControl();
        cap.m_picketSupportFlags = stream.readInt2();
        return cap;
    }



    /**
     * @return the m_picketSupportFlags
     */
    public int getM_picketSupportFlags()
    {
        return m_picketSupportFlags;
    }



    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }


    @Override
    public int serialize(byte[] buffer, int offset)
    {
        // The mask follows the header directly, and the returned offset is just past both, ready
        // for the next capability.
        offset = VDCapHead.serialize(buffer, offset, 10, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_picketSupportFlags);
        return offset;
    }


    /**
     * @param picketSupportFlags the m_picketSupportFlags to set
     */
    public void setM_picketSupportFlags(int picketSupportFlags)
    {
        this.m_picketSupportFlags = picketSupportFlags;
    }

    public String toString() {
    	// The mask is printed as a decimal number rather than as named bits, so a value of 0x3
    	// shows as 3.
    	return "CAPID_PICKER_CONTROL, picketSupportFlags = " + m_picketSupportFlags;
    }
}
