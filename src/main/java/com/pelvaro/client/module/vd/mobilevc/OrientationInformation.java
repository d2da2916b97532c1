/*
 * A mutable holder for an orientation and its flags. Both start at 0 until set, and
 * MRVCCmdDisplayOrientationGetResponse reads them when it builds its packet.
 */
package com.pelvaro.client.module.vd.mobilevc;

/**
 * The display orientation and its flags (1: fixed, 2: follows the sensor).
 */
public class OrientationInformation {

    private int m_orientation;
    private int m_orientationFlags;

    public int getOrientation() {
        return m_orientation;
    }

    public void setOrientation(int orientation) {
        m_orientation = orientation;
    }

    public int getOrientationFlags() {
        return m_orientationFlags;
    }

    /**
     * The flags are stored as given, and no check limits them to the values named in the class
     * comment.
     */
    public void setOrientationFlags(int orientationFlags) {
        m_orientationFlags = orientationFlags;
    }

    @Override
    public String toString() {
        return "OrientationInformation(Orientation=" + m_orientation + ", Flags=" + m_orientationFlags + ")";
    }
}
