/*
 * A header-only capability. createFromStream ignores its stream and returns an empty instance, and
 * serialize writes just the VDCapHead header with CAP_SIZE, 4 bytes, as the length.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCapSms extends WireCap
{
    private static final int CAP_SIZE = 2*2;

    public static MRVCCapSms createFromStream(VirtualStream stream)
    {
        MRVCCapSms cap = new MRVCCapSms();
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
        // The returned offset is just past the header, which is where the next capability can be
        // written.
        offset = VDCapHead.serialize(buffer, offset, 12, CAP_SIZE);
        return offset;
    }
    
    public String toString() {
    	return "CAPID_SMS";
    }

}
