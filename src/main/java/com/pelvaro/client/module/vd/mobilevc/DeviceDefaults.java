package com.pelvaro.client.module.vd.mobilevc;

/**
 * The device's default settings that the client reports in its device defaults capability.
 */
public class DeviceDefaults {

    private int m_deviceDefaultsFlags;
    private int m_receiverControl;
    private int m_scrollMode;
    private int m_supportedOrientations;
    private int m_orientationFlags;
    private int m_deviceOrientation;
    private int m_appOrientation;

    public int getDeviceDefaultsFlags() { return m_deviceDefaultsFlags; }
    public void setDeviceDefaultsFlags(int flags) { m_deviceDefaultsFlags = flags; }
    public int getReceiverControl() { return m_receiverControl; }
    public void setReceiverControl(int receiverControl) { m_receiverControl = receiverControl; }
    public int getScrollMode() { return m_scrollMode; }
    public void setScrollMode(int scrollMode) { m_scrollMode = scrollMode; }
    public int getSupportedOrientations() { return m_supportedOrientations; }
    public void setSupportedOrientations(int supportedOrientations) { m_supportedOrientations = supportedOrientations; }
    public int getOrientationFlags() { return m_orientationFlags; }
    public void setOrientationFlags(int orientationFlags) { m_orientationFlags = orientationFlags; }
    public int getDeviceOrientation() { return m_deviceOrientation; }
    public void setDeviceOrientation(int deviceOrientation) { m_deviceOrientation = deviceOrientation; }
    public int getAppOrientation() { return m_appOrientation; }
    public void setAppOrientation(int appOrientation) { m_appOrientation = appOrientation; }

    @Override
    public String toString() {
        return "DeviceDefaults(Flags=" + m_deviceDefaultsFlags + ", ScrollMode=" + m_scrollMode
                + ", SupportedOrientations=" + m_supportedOrientations + ", DeviceOrientation=" + m_deviceOrientation + ")";
    }
}
