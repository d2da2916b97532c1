/*
 * A capability with only a header. serialize writes id 9 with length 4 and nothing more, and
 * createFromStream reads nothing because there is no body.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Capability 9: the display may change while the session runs. It has no data.
 */
public class MRVCCapDynamicDisplay extends WireCap
{
    private static final int CAP_SIZE = 4;

    /**
     * The stream is never touched, so its position stays where it was.
     */
    public static MRVCCapDynamicDisplay createFromStream(VirtualStream stream)
    {
        return new MRVCCapDynamicDisplay();
    }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] buffer, int offset)
    {
        return VDCapHead.serialize(buffer, offset, 9, CAP_SIZE);
    }

    @Override
    public String toString()
    {
        return "CAPID_DYNAMIC_DISPLAY";
    }
}
