/*
 * Holds the geo location capability (id 2) as a 16-bit bitmask of the six flags declared here.
 * createFromStream reads the mask as an unsigned two-byte value once the VDCapHead has been read.
 * serialize writes a VDCapHead with id 2 and getSize(), then the mask in little-endian order, and
 * returns the next offset. toString names each set flag for logging.
 */
package com.pelvaro.client.module.vd.sens.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianUtils;

import java.io.EOFException;

public class SensVcGeoLocCap extends WireCap
{
    // Bitmask values for SensVcGeoLocCap.m_geoLocFeatures
    public static final int SENSVC_GEOLOC_ADDRESS = 0x1;
    public static final int SENSVC_GEOLOC_CITY = 0x2;
    public static final int SENSVC_GEOLOC_COUNTRY = 0x4;
    public static final int SENSVC_GEOLOC_POSTCODE = 0x8;
    public static final int SENSVC_GEOLOC_PROVINCE = 0x10;
    public static final int SENSVC_GEOLOC_NOTIFICATIONS = 0x20;
    /**
     * Bits outside the declared flags are kept as read; they are dropped only when SensVcUtil
     * builds a reply.
     */
    private int m_geoLocFeatures;
    private static final int CAP_SIZE = 6 /* size of the following data fields */;

    public static SensVcGeoLocCap createFromStream(VirtualStream stream) throws EOFException
    {
        SensVcGeoLocCap result = new SensVcGeoLocCap();
        result.m_geoLocFeatures = stream.readUInt2();
        return result;
    }

    public int getM_geoLocFeatures()
    {
        return m_geoLocFeatures;
    }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] dest, int destOffset)
    {
        int result = VDCapHead.serialize(dest, destOffset, 2, this.getSize());
        // The mask goes out as two bytes, the same width createFromStream reads.
        result = LittleEndianUtils.writeInt16At(dest, result, m_geoLocFeatures);
        return result;
    }

    public void setM_geoLocFeatures(int m_geoLocFeatures)
    {
        this.m_geoLocFeatures = m_geoLocFeatures;
    }

    @Override
    public String toString()
    {
        String result = "SENSVC_CAPID_GEOLOC. Geo location features = ";
        // Each check matches one declared flag; for example a mask of 0x21 appends
        // "SENSVC_GEOLOC_ADDRESS SENSVC_GEOLOC_NOTIFICATIONS " to the prefix, with a trailing
        // space.
        if ((m_geoLocFeatures & 1) != 0)
        {
            result += "SENSVC_GEOLOC_ADDRESS ";
        }
        if ((m_geoLocFeatures & 2) != 0)
        {
            result += "SENSVC_GEOLOC_CITY ";
        }
        if ((m_geoLocFeatures & 4) != 0)
        {
            result += "SENSVC_GEOLOC_COUNTRY ";
        }
        if ((m_geoLocFeatures & 8) != 0)
        {
            result += "SENSVC_GEOLOC_POSTCODE ";
        }
        if ((m_geoLocFeatures & 16) != 0)
        {
            result += "SENSVC_GEOLOC_PROVINCE ";
        }
        if ((m_geoLocFeatures & 32) != 0)
        {
            result += "SENSVC_GEOLOC_NOTIFICATIONS ";
        }
        return result;
    }
}
