/*
 * Carries the event-filter capability, whose only data is a 2-byte flags field. createFromStream
 * reads the flags from a stream already past the capability header, and serialize writes id 17,
 * the length and then the flags. The getter and setter let the client read or change the flags in
 * between.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability 17: events can be filtered (flag 1). After the header: the flags (2).
 */
public class MRVCCapEventFilter extends WireCap
{
    /**
     * The 4 header bytes plus the 2-byte flags give 6 bytes.
     */
    private static final int CAP_SIZE = 6;

    private int m_eventFilterFlags;

    public static MRVCCapEventFilter createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapEventFilter cap = new MRVCCapEventFilter();
        cap.m_eventFilterFlags = stream.readInt2();
        return cap;
    }

    public int getEventFilterFlags()
    {
        return m_eventFilterFlags;
    }

    public void setEventFilterFlags(int eventFilterFlags)
    {
        m_eventFilterFlags = eventFilterFlags;
    }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] buffer, int offset)
    {
        offset = VDCapHead.serialize(buffer, offset, 17, CAP_SIZE);
        // writeInt2 returns the offset just past the flags, and serialize returns that offset
        // unchanged.
        return ArrayWriter.writeInt2(buffer, offset, m_eventFilterFlags);
    }

    @Override
    public String toString()
    {
        return "CAPID_EVENT_FILTER flags=" + m_eventFilterFlags;
    }
}
