/*
 * Carries one two-byte image mask. createFromStream reads it, the accessors expose it, serialize
 * writes a VDCapHead header and then the mask, and toString prints the raw value.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapTakePicture extends WireCap
{
    /**
     * Three two-byte units make 6 bytes, 2 of them for the mask; the same total is passed to the
     * header and returned by getSize.
     */
    private static final int CAP_SIZE = 3*2;

    private int m_imageMask;


    public static MRVCCapTakePicture createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapTakePicture cap = new MRVCCapTakePicture();
        cap.m_imageMask = stream.readInt2();
        return cap;
    }


    public int getM_imageMask()
    {
        return m_imageMask;
    }


    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    public int serialize(byte[] buffer, int offset)
    {

		// The header comes first and the mask follows; the returned offset points just past the
		// mask.
		offset = VDCapHead.serialize(buffer, offset,
				14, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_imageMask);

        return offset;
    }


    public void setM_imageMask(int imageMask)
    {
        this.m_imageMask = imageMask;
        
    }
    
    public String toString() {
    	// The mask is shown as a decimal number, not as named bits.
    	return "CAPID_TAKE_PICTURE, image mask = " + m_imageMask;
    }

}
