/*
 * Carries the display capability: width and height in pixels, dpi on each axis, and orientation.
 * The values come either from the wire, through createFromStream, which expects the stream to be
 * past the capability header, or from an MrVcDisplayInfo snapshot, through setDisplayInfo.
 * serialize writes them back after the header in the same order.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability 2: the device display. After the header: width, height (4 each), x and y dpi and
 * orientation (2 each).
 */
public class MRVCCapDisplayInfo extends WireCap
{
    /**
     * The 4 header bytes, two 4-byte sizes and three 2-byte values give 4 + 8 + 6 = 18 bytes.
     */
    private static final int CAP_SIZE = 4 + 2 * 4 + 3 * 2;

    private int m_width;
    private int m_height;
    private int m_xdpi;
    private int m_ydpi;
    private int m_orientation;

    public static MRVCCapDisplayInfo createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapDisplayInfo cap = new MRVCCapDisplayInfo();
        cap.m_width = stream.readInt4();
        cap.m_height = stream.readInt4();
        cap.m_xdpi = stream.readInt2();
        cap.m_ydpi = stream.readInt2();
        cap.m_orientation = stream.readInt2();
        return cap;
    }

    /**
     * Copies the five int values out of the snapshot, so this capability only changes when
     * setDisplayInfo is called again.
     */
    public void setDisplayInfo(MrVcDisplayInfo displayInfo)
    {
        m_width = displayInfo.getWidth();
        m_height = displayInfo.getHeight();
        m_xdpi = displayInfo.getXdpi();
        m_ydpi = displayInfo.getYdpi();
        m_orientation = displayInfo.getOrientation();
    }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] buffer, int offset)
    {
        offset = VDCapHead.serialize(buffer, offset, 2, CAP_SIZE);
        offset = ArrayWriter.writeInt4(buffer, offset, m_width);
        offset = ArrayWriter.writeInt4(buffer, offset, m_height);
        // The dpi values were already rounded to int in MrVcDisplayInfo and are written here in 2
        // bytes; a 420.3 dpi screen is sent as 420.
        offset = ArrayWriter.writeInt2(buffer, offset, m_xdpi);
        offset = ArrayWriter.writeInt2(buffer, offset, m_ydpi);
        offset = ArrayWriter.writeInt2(buffer, offset, m_orientation);
        return offset;
    }

    @Override
    public String toString()
    {
        return "CAPID_DISPLAY_INFO " + m_width + "x" + m_height + " dpi=" + m_xdpi + "x" + m_ydpi + " orientation=" + m_orientation;
    }
}
