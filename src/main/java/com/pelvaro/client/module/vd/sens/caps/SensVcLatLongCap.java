/*
 * Holds the lat/long capability (id 1) as a 16-bit bitmask of the five flags declared here.
 * createFromStream reads the mask as an unsigned two-byte value once the VDCapHead has been read.
 * serialize writes a VDCapHead with id 1 and getSize(), then the mask in little-endian order, and
 * returns the next offset. toString lists the set flags for logging.
 */
package com.pelvaro.client.module.vd.sens.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianUtils;

import java.io.EOFException;

public class SensVcLatLongCap extends WireCap
{
    // Bitmask values for SensVcLatLongCap.m_latLongFeatures
    public static final int SENSVC_LATLONG_LATLONG = 0x1;
    public static final int SENSVC_LATLONG_ALTITUDE = 0x2;
    public static final int SENSVC_LATLONG_ERROR_RADIUS = 0x4;
    public static final int SENSVC_LATLONG_ALTITUDE_ERROR = 0x8;
    public static final int SENSVC_LATLONG_NOTIFICATIONS = 0x10;

    /**
     * When SensVcUtil builds a reply, this holds the server mask ANDed with what the device's last
     * known fixes support.
     */
    private int m_latLongFeatures;
    /**
     * Same size value as the other two caps, handed to VDCapHead.serialize.
     */
    private static final int CAP_SIZE = 6 /* size of the following data fields */;

    public static SensVcLatLongCap createFromStream(VirtualStream stream) throws EOFException
    {
        SensVcLatLongCap result = new SensVcLatLongCap();
        result.m_latLongFeatures = stream.readUInt2();
        return result;
    }

    public int getM_latLongFeatures()
    {
        return m_latLongFeatures;
    }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] dest, int destOffset)
    {
        int result = VDCapHead.serialize(dest, destOffset, 1, this.getSize());
        result = LittleEndianUtils.writeInt16At(dest, result, m_latLongFeatures);
        return result;
    }

    public void setM_latLongFeatures(int m_latLongFeatures)
    {
        this.m_latLongFeatures = m_latLongFeatures;
    }

    @Override
    public String toString()
    {
        String result = "SENSVC_CAPID_LATLONG. LatLong features = ";
        // Bits are tested one by one in ascending order, so 0x15 logs LATLONG, ERROR_RADIUS and
        // NOTIFICATIONS; bits above 0x10 are ignored.
        if ((m_latLongFeatures & 1) != 0)
        {
            result += "SENSVC_LATLONG_LATLONG ";
        }
        if ((m_latLongFeatures & 2) != 0)
        {
            result += "SENSVC_LATLONG_ALTITUDE ";
        }
        if ((m_latLongFeatures & 4) != 0)
        {
            result += "SENSVC_LATLONG_ERROR_RADIUS ";
        }
        if ((m_latLongFeatures & 8) != 0)
        {
            result += "SENSVC_LATLONG_ALTITUDE_ERROR ";
        }
        if ((m_latLongFeatures & 16) != 0)
        {
            result += "SENSVC_LATLONG_NOTIFICATIONS ";
        }
        return result;
    }
}
