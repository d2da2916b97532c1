/*
 * Moves the device-defaults capability between the wire and a DeviceDefaults object.
 * createFromStream reads seven 2-byte values in a fixed order into a new DeviceDefaults. serialize
 * writes the same seven values in the same order after the capability header, so the two methods
 * must change together. getSize reports the fixed length that serialize produces.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.DeviceDefaults;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability 20: the device defaults. After the header: flags, receiver control, scroll mode,
 * supported orientations, orientation flags, device orientation, application orientation (2 each).
 */
public class MRVCCapDeviceDefaults extends WireCap
{
    /**
     * The 4 header bytes plus seven 2-byte fields give 4 + 14 = 18 bytes. This length goes into
     * the header and is what getSize returns.
     */
    private static final int CAP_SIZE = 4 + 7 * 2;

    /**
     * Starts as a new DeviceDefaults, so serialize has an object to read even if setDeviceDefaults
     * is never called.
     */
    private DeviceDefaults m_deviceDefaults = new DeviceDefaults();

    /**
     * The capability header is not read here, so the stream must already sit at the first field.
     * If the stream is short, an EOFException is thrown part way through, and the half-filled cap
     * is never returned.
     */
    public static MRVCCapDeviceDefaults createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapDeviceDefaults cap = new MRVCCapDeviceDefaults();
        DeviceDefaults defaults = cap.m_deviceDefaults;
        defaults.setDeviceDefaultsFlags(stream.readInt2());
        defaults.setReceiverControl(stream.readInt2());
        defaults.setScrollMode(stream.readInt2());
        defaults.setSupportedOrientations(stream.readInt2());
        defaults.setOrientationFlags(stream.readInt2());
        defaults.setDeviceOrientation(stream.readInt2());
        defaults.setAppOrientation(stream.readInt2());
        return cap;
    }

    /**
     * Stores the reference, so later changes to the object show up in the next serialize.
     */
    public void setDeviceDefaults(DeviceDefaults deviceDefaults)
    {
        m_deviceDefaults = deviceDefaults;
    }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] buffer, int offset)
    {
        // Writes capability id 20 and the total length CAP_SIZE, which includes the header's own 4
        // bytes.
        offset = VDCapHead.serialize(buffer, offset, 20, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceDefaults.getDeviceDefaultsFlags());
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceDefaults.getReceiverControl());
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceDefaults.getScrollMode());
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceDefaults.getSupportedOrientations());
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceDefaults.getOrientationFlags());
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceDefaults.getDeviceOrientation());
        offset = ArrayWriter.writeInt2(buffer, offset, m_deviceDefaults.getAppOrientation());
        // Returns the offset just past the last field, 18 bytes after the starting offset.
        return offset;
    }

    @Override
    public String toString()
    {
        return "CAPID_DEVICE_DEFAULTS " + m_deviceDefaults;
    }
}
