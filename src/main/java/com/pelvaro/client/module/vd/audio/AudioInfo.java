package com.pelvaro.client.module.vd.audio;

/**
 * One virtual audio device of the channel: its direction, state, role and name as announced to the
 * host, the codec the host opened it with, and whether it is open.
 */
public class AudioInfo {
    private final boolean inputDevice;
    private final int deviceState;
    private final int deviceRole;
    private final String deviceName;
    private int codecFormat;
    private int codecSubFormat;
    private volatile boolean open;

    public AudioInfo(int deviceId, boolean inputDevice, int deviceState, int deviceRole, String deviceName) {
        this.inputDevice = inputDevice;
        this.deviceState = deviceState;
        this.deviceRole = deviceRole;
        this.deviceName = deviceName;
    }

    public boolean isInputDevice() {
        return inputDevice;
    }

    public int getDeviceState() {
        return deviceState;
    }

    public int getDeviceRole() {
        return deviceRole;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setCodecInfo(int format, int subFormat) {
        codecFormat = format;
        codecSubFormat = subFormat;
    }

    public int getCodecFormat() {
        return codecFormat;
    }

    public int getCodecSubFormat() {
        return codecSubFormat;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
