/*
 * A capability with no body. createFromStream returns a new instance without touching the stream,
 * and serialize writes only the VDCapHead header, using CAP_SIZE as the length.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCapPhoneCall extends WireCap
{
    private static final int CAP_SIZE = 2*2;

    /**
     * Nothing is read, so the stream position is left unchanged and no EOFException can arise
     * here.
     */
    public static MRVCCapPhoneCall createFromStream(VirtualStream stream)
    {
        MRVCCapPhoneCall cap = new MRVCCapPhoneCall();
        return cap;
    }


    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }


    @Override
    public int serialize(byte[] buffer, int offset)
    {
        offset = VDCapHead.serialize(buffer, offset, 11, CAP_SIZE);
        return offset;
    }
    
    public String toString() {
    	return "CAPID_PHONE_CALL";
    }

}
