/*
 * Carries one two-byte orientation feature mask. createFromStream reads it, the getter and setter
 * expose it, serialize writes a VDCapHead header and then the mask, and toString lists the names
 * of the set bits.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapOrientation extends WireCap
{
    /**
     * Three two-byte units make 6 bytes, of which the mask takes 2; the same total is reported by
     * getSize and written through the header.
     */
    private static final int CAP_SIZE = 3*2;

    private int m_orientationFeatures;


    /**
     * Reads the mask body only, so the caller must have consumed anything before it; EOFException
     * comes from readInt2 if the stream runs out.
     */
    public static MRVCCapOrientation createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapOrientation cap = new MRVCCapOrientation();
        cap.m_orientationFeatures = stream.readInt2();
        return cap;
    }


    public int getOrientationFeatures()
    {
        return m_orientationFeatures;
    }


    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }


    @Override
    public int serialize(byte[] buffer, int offset)
    {
        offset = VDCapHead.serialize(buffer, offset, 5, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_orientationFeatures);
        return offset;
    }


    public void setOrientationFeatures(int orientationFeatures)
    {
        m_orientationFeatures = orientationFeatures;
    }

    /**
     * Bits 0x1 through 0x200 are tested in ascending order, so names appear from the lowest bit to
     * the highest; for example, 0x30 yields ORIENTATION_LANDSCAPE_LEFT_SUPPORT
     * ORIENTATION_LANDSCAPE_RIGHT_SUPPORT. Bits above 0x200 are not reported.
     */
    public String toString() {
    	String message = "CAPID_ORIENTATION Orientation features = ";
    	if ((m_orientationFeatures & 1) != 0)
    		message += "ORIENTATION_DEVICE_SUPPORT ";
    	if ((m_orientationFeatures & 2) != 0)
    		message +="ORIENTATION_APPLICATION_SUPPORT ";
    	if ((m_orientationFeatures & 4) != 0)
    		message +="ORIENTATION_PORTRAIT_UP_SUPPORT ";
    	if ((m_orientationFeatures & 8) != 0)
    		message +="ORIENTATION_PORTRAIT_DOWN_SUPPORT ";
    	if ((m_orientationFeatures & 0x10) != 0)
    		message +="ORIENTATION_LANDSCAPE_LEFT_SUPPORT ";
    	if ((m_orientationFeatures & 0x20) != 0)
    		message +="ORIENTATION_LANDSCAPE_RIGHT_SUPPORT ";
    	if ((m_orientationFeatures & 0x40) != 0)
    		message +="ORIENTATION_FACE_UP_SUPPORT ";
    	if ((m_orientationFeatures & 0x80) != 0)
    		message +="ORIENTATION_FACE_DOWN_SUPPORT ";
    	if ((m_orientationFeatures & 0x100) != 0)
    		message += "ORIENTATION_LOCK_UNLOCK_SUPPORT ";
    	if ((m_orientationFeatures & 0x200) != 0)
    		message += "ORIENTATION_FOLLOW_SENSOR_SUPPORT ";
    	
    	
    	return message;
    }
}
