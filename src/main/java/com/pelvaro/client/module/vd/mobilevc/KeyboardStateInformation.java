/*
 * Holds one int of keyboard state bits together with the DeviceInputInformation it was built with;
 * both are fixed at construction. Each KYBD_ constant is a distinct power of two, and isSet tests
 * only the keyboard state bits, never the device's.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.hdx.client.util.IntFlags;

public class KeyboardStateInformation implements IntFlags {

    public static final int KYBD_PHYSICAL = 1;
    public static final int KYBD_VISIBLE = 2;
    public static final int KYBD_EXT_FLAG = 4;
    public static final int KYBD_USE_RECT_FLAG = 8;
    public static final int KYBD_AUTO_CORRECT_ON = 16;
    public static final int KYBD_AUTO_CAPITAL_ON = 32;
    public static final int KYBD_RETURN_KEY_TYPE_ON = 64;

    private final int m_kbdStateFlags;
    /**
     * Kept so callers can read the device capabilities next to the keyboard state. toString calls
     * its toString, so it must be non-null.
     */
    private final DeviceInputInformation m_deviceInputInformation;


    public KeyboardStateInformation(DeviceInputInformation deviceInputInformation, int kbdStateFlags) {
        m_deviceInputInformation = deviceInputInformation;
        m_kbdStateFlags = kbdStateFlags;
    }

    @Override
    public int getAsInt() {
        return m_kbdStateFlags;
    }

    public DeviceInputInformation getDeviceInputInformation() {
        return m_deviceInputInformation;
    }

    /**
     * Checks only m_kbdStateFlags; for example, with state 2 | 8 = 10, a test for KYBD_VISIBLE |
     * KYBD_USE_RECT_FLAG passes right = 10.
     */
    @Override
    public boolean isSet(int right) {
        return BitUtils.hasAll(m_kbdStateFlags, right);
    }

    /**
     * The result embeds the device information's own text, e.g.
     * KeyboardStateInformation{DeviceInputInformation{flags=6}, kbdStateFlags=10}.
     */
    @Override
    public String toString() {
        return "KeyboardStateInformation{" +
                m_deviceInputInformation.toString() +
                ", kbdStateFlags=" + m_kbdStateFlags +
                '}';
    }
}
