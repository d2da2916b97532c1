/*
 * Carries one two-byte viewport feature mask. createFromStream reads it, the accessors expose it,
 * and serialize writes a VDCapHead header followed by the mask.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapViewPort extends WireCap
{
    /**
     * Three two-byte units make 6 bytes, 2 of them for the mask; getSize and the header both use
     * this total.
     */
    private static final int CAP_SIZE = 3*2;

    private int m_viewportFeatureFlags;


    /**
     * Reads only the mask field, so the stream must be positioned on it; EOFException propagates
     * from readInt2.
     */
    public static MRVCCapViewPort createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapViewPort cap = new MRVCCapViewPort();
        cap.m_viewportFeatureFlags = stream.readInt2();
        return cap;
    }



    /**
     * @return the m_viewportFeatureFlags
     */
    public int getM_viewportFeatureFlags()
    {
        return m_viewportFeatureFlags;
    }



    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }


    @Override
    public int serialize(byte[] buffer, int offset)
    {
        // The returned offset is just past the header and the mask, where the next capability can
        // begin.
        offset = VDCapHead.serialize(buffer, offset, 8, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_viewportFeatureFlags);
        return offset;
    }


    /**
     * @param viewportFeatureFlags the m_viewportFeatureFlags to set
     */
    public void setM_viewportFeatureFlags(int viewportFeatureFlags)
    {
        this.m_viewportFeatureFlags = viewportFeatureFlags;
    }

    /**
     * Only the capability name is returned and the flag value is left out, so the log shows the
     * same string whatever flags are set.
     */
    public String toString() {
        return "CAPID_SET_VIEWPORT_ORIGIN";
    }
}
