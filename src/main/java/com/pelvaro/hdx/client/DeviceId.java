/*
 * Holds a process-wide device identifier string in a lazily created singleton. init fills the
 * value at most once: with "roid" plus the DeviceUuid result when a context is given, or with a
 * fixed emulator name when it is not.
 */
package com.pelvaro.hdx.client;

import android.content.Context;

public final class DeviceId {
    private static DeviceId      instance = null;
    private String               value    = "";

    /**
     * Unsynchronized lazy creation. Threads racing on the first call could each build an instance.
     */
    public static DeviceId getInstance() {
        if (instance == null) {
            instance = new DeviceId();
        }
        return instance;
    }

    private DeviceId(){}

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The client name the session reports is the device identifier. */
    public String getClientName() {
        return getValue();
    }

    public int hashCode2() {
        return getValue().hashCode();
    }

    public void init(Context context) {
        // Acts only while the value is empty, so a value set earlier or a second init call keeps
        // the first value.
        if (value.isEmpty()) {
            value = context != null ? "roid" + DeviceUuid.getDeviceId(context) : "android-emulator";
        }
    }
}
