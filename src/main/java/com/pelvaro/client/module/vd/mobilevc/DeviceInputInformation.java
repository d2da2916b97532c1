/*
 * Holds one int of device input capability bits, fixed at construction, and exposes it through
 * IntFlags; each HAS_ constant is a distinct power of two, so several can be combined with bitwise
 * OR.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.hdx.client.util.IntFlags;

public class DeviceInputInformation implements IntFlags {

    public static final int HAS_TRACK_BALL = 1;
    public static final int HAS_HARDWARE_KEYBOARD = 2;
    public static final int HAS_SOFTWARE_KEYBOARD = 4;
    public static final int HAS_HIDEABLE_SOFTWARE_KEYBOARD = 8;
    public static final int HAS_NUMPAD_SOFTWARE_KEYBOARD = 16;
    public static final int HAS_ALPHA_SOFTWARE_KEYBOARD = 32;
    public static final int HAS_PHONE_NUMPAD_SOFTWARE_KEYBOARD = 64;

    private final int m_flags;

    public DeviceInputInformation(int flags) {
        m_flags = flags;
    }

    @Override
    public int getAsInt() {
        return m_flags;
    }

    /**
     * Delegates to BitUtils.hasAll, so right may be a combination such as HAS_HARDWARE_KEYBOARD |
     * HAS_SOFTWARE_KEYBOARD, which is 2 | 4 = 6.
     */
    @Override
    public boolean isSet(int right) {
        return BitUtils.hasAll(m_flags, right);
    }

    @Override
    public String toString() {
        return "DeviceInputInformation{flags=" + m_flags + '}';
    }
}
