/*
 * Carries the device-information capability: the operating system, the device type, a three-part
 * version and a build number. createFromStream reads the six fields from a stream already past the
 * capability header. serialize writes the header and then the same six fields in the same order,
 * so the two methods must change together. The setM_ methods let the client fill in the fields
 * before serialize, and getSize returns the fixed length.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability 3: the device OS (1 Android), its version and the device type (1 phone, 2 tablet).
 * After the header: OS, type, version high, low, minor (2 each), build number (4).
 */
public class MRVCCapDeviceInfo extends WireCap
{
    /**
     * The 4 header bytes, five 2-byte fields and one 4-byte build number give 4 + 10 + 4 = 18
     * bytes.
     */
    private static final int CAP_SIZE = 4 + 5 * 2 + 4;

    private int m_deviceOS;
    private int m_deviceType;
    private int m_deviceOSVersionHigh;
    private int m_deviceOSVersionLow;
    private int m_deviceOSVersionMinor;
    private int m_deviceOSVersionBuildNo;

    public static MRVCCapDeviceInfo createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapDeviceInfo cap = new MRVCCapDeviceInfo();
        cap.m_deviceOS = stream.readInt2();
        cap.m_deviceType = stream.readInt2();
        cap.m_deviceOSVersionHigh = stream.readInt2();
        cap.m_deviceOSVersionLow = stream.readInt2();
        cap.m_deviceOSVersionMinor = stream.readInt2();
        // Only the build number is 4 bytes wide, which matches the writeInt4 in serialize.
        cap.m_deviceOSVersionBuildNo = stream.readInt4();
        return cap;
    }

    /**
     * Each setter stores its value unchecked. The first five values are written into 2-byte slots,
     * so they must fit in 16 bits.
     */
    public void setM_deviceOS(int deviceOS) { m_deviceOS = deviceOS; }
    public void setM_deviceType(int deviceType) { m_deviceType = deviceType; }
    public void setM_deviceOSVersionHigh(int high) { m_deviceOSVersionHigh = high; }
    public void setM_deviceOSVersionLow(int low) { m_deviceOSVersionLow = low; }
    public void setM_deviceOSVersionMinor(int minor) { m_deviceOSVersionMinor = minor; }
    public void setM_deviceOSVersionBuildNo(int buildNo) { m_deviceOSVersionBuildNo = buildNo; }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] buffer, int offset)
    {
        // Writes capability id 3 with the length CAP_SIZE.
        offset = VDCapHead.serialize(buffer, offset, 3, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceOS);
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceType);
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceOSVersionHigh);
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceOSVersionLow);
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceOSVersionMinor);
        offset = ArrayWriter.writeInt4(buffer, offset, m_deviceOSVersionBuildNo);
        return offset;
    }

    @Override
    public String toString()
    {
        // Prints the version as high.low.minor; for example, high 12, low 0 and minor 1 print as
        // 12.0.1.
        return "CAPID_DEVICE_INFO OS=" + m_deviceOS + " type=" + m_deviceType + " version=" + m_deviceOSVersionHigh
                + "." + m_deviceOSVersionLow + "." + m_deviceOSVersionMinor + " build=" + m_deviceOSVersionBuildNo;
    }
}
