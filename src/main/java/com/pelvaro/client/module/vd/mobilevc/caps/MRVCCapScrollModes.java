/*
 * Holds a two-byte mask of supported scroll modes and a two-byte default scroll mode.
 * createFromStream reads both in that order, serialize writes a VDCapHead header and then the two
 * values in the same order, and toString shows the mask as names and the default as a number.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapScrollModes extends WireCap
{
    /**
     * Four two-byte units make 8 bytes, and the two fields take 4 of them; getSize and the header
     * share this total.
     */
    private static final int CAP_SIZE = 4*2;

    private int m_scrollModes;
    private int m_defaultScrollMode;
    
    /**
     * The read order, modes then default, must match the write order in serialize, or the two
     * values would swap on a round trip.
     */
    public static MRVCCapScrollModes createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapScrollModes cap = new MRVCCapScrollModes();
        cap.m_scrollModes = stream.readInt2();
        cap.m_defaultScrollMode = stream.readInt2();
        return cap;
    }



    /**
     * @return the m_scrollModes
     */
    public int getM_scrollModes()
    {
        return m_scrollModes;
    }



    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }


    @Override
    public int serialize(byte[] buffer, int offset)
    {
        offset = VDCapHead.serialize(buffer, offset, 6, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_scrollModes);
        offset = ArrayWriter.writeInt2(buffer, offset, m_defaultScrollMode);
        return offset;
    }


    /**
     * @param scrollModes the m_scrollModes to set
     */
    public void setM_scrollModes(int scrollModes)
    {
        this.m_scrollModes = scrollModes;
    }
    
    public void setM_defaultScrollMode(int defaultScrollMode)
    {
        this.m_defaultScrollMode = defaultScrollMode;
    }
    
    /**
     * Supported modes are named from bits 0x1, 0x2 and 0x4, while the default mode is appended as
     * a plain decimal; for example, modes = 0x3 and default = 2 give SCROLLMODE_MOUSEWHEEL_SUPPORT
     * SCROLLMODE_DRAG_SUPPORT, then Default scroll mode = 2.
     */
    public String toString() {
    	String message = "MRVC_CAPID_SCROLL_MODE ScrollModes = ";
    	if ((m_scrollModes & 1) != 0)
    		message += "SCROLLMODE_MOUSEWHEEL_SUPPORT ";
    	if ((m_scrollModes & 2) != 0)
    		message += "SCROLLMODE_DRAG_SUPPORT ";
    	if ((m_scrollModes & 4) != 0)
    		message += "SCROLLMODE_PAN_SUPPORT ";
    	
    	message += " Default scroll mode = ";
    	message += m_defaultScrollMode;
    	
    	return message;
    }
}
