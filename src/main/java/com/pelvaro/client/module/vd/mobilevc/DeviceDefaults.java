/*
 * Holds the device defaults as plain int fields, each set one at a time and read back through
 * getters or, for several of them, only through toString. No value is checked or derived, so
 * whatever the caller stores is what is read, and every field starts at 0 until set.
 */
package com.pelvaro.client.module.vd.mobilevc;

/**
 * The device's default settings that the client reports in its device defaults capability.
 */
public class DeviceDefaults {

    private int m_deviceDefaultsFlags;
    /**
     * Receiver control, like orientation flags and app orientation, has a getter but is left out
     * of toString, so it does not show in logged output.
     */
    private int m_receiverControl;
    private int m_scrollMode;
    private int m_supportedOrientations;
    private int m_orientationFlags;
    private int m_deviceOrientation;
    private int m_appOrientation;
    private int m_zoomFactor;
    /**
     * Of the four keyboard values only the flags have a getter; type, auto-caps and return key are
     * set here and appear only in toString.
     */
    private int m_keyboardType, m_keyboardFlags, m_keyboardAutoCaps, m_keyboardReturnKey;
    /**
     * The origin coordinates have getters, while the viewport flags have only a setter.
     */
    private int m_viewportOriginX, m_viewportOriginY, m_viewportFlags;
    /**
     * The server and client viewport rectangles have setters only, and toString prints each as x,y
     * followed by width x height.
     */
    private int m_serverViewportX, m_serverViewportY, m_serverViewportWidth, m_serverViewportHeight;
    private int m_clientViewportX, m_clientViewportY, m_clientViewportWidth, m_clientViewportHeight;

    /**
     * Each getter and setter returns or stores the field as it is, with no range check.
     */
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
    public int getZoomFactor() { return m_zoomFactor; }
    public void setZoomFactor(int zoomFactor) { m_zoomFactor = zoomFactor; }
    public void setKeyboardType(int keyboardType) { m_keyboardType = keyboardType; }
    public int getKeyboardFlags() { return m_keyboardFlags; }
    public void setKeyboardFlags(int keyboardFlags) { m_keyboardFlags = keyboardFlags; }
    public void setKeyboardAutoCaps(int keyboardAutoCaps) { m_keyboardAutoCaps = keyboardAutoCaps; }
    public void setKeyboardReturnKey(int keyboardReturnKey) { m_keyboardReturnKey = keyboardReturnKey; }
    public int getViewportOriginX() { return m_viewportOriginX; }
    public void setViewportOriginX(int x) { m_viewportOriginX = x; }
    public int getViewportOriginY() { return m_viewportOriginY; }
    public void setViewportOriginY(int y) { m_viewportOriginY = y; }
    public void setViewportFlags(int viewportFlags) { m_viewportFlags = viewportFlags; }
    public void setServerViewportX(int x) { m_serverViewportX = x; }
    public void setServerViewportY(int y) { m_serverViewportY = y; }
    public void setServerViewportWidth(int width) { m_serverViewportWidth = width; }
    public void setServerViewportHeight(int height) { m_serverViewportHeight = height; }
    public void setClientViewportX(int x) { m_clientViewportX = x; }
    public void setClientViewportY(int y) { m_clientViewportY = y; }
    public void setClientViewportWidth(int width) { m_clientViewportWidth = width; }
    public void setClientViewportHeight(int height) { m_clientViewportHeight = height; }

    /**
     * Prints the values as name=value pairs, joining keyboard values with slashes and showing
     * viewports as x,y wxh, so a server viewport at 0,0 sized 1024 by 768 prints
     * ServerViewport=0,0 1024x768.
     */
    @Override
    public String toString() {
        return "DeviceDefaults(Flags=" + m_deviceDefaultsFlags + ", ScrollMode=" + m_scrollMode
                + ", SupportedOrientations=" + m_supportedOrientations + ", DeviceOrientation=" + m_deviceOrientation
                + ", Zoom=" + m_zoomFactor + ", Keyboard=" + m_keyboardType + "/" + m_keyboardFlags + "/" + m_keyboardAutoCaps + "/" + m_keyboardReturnKey
                + ", ViewportOrigin=" + m_viewportOriginX + "," + m_viewportOriginY + "/" + m_viewportFlags
                + ", ServerViewport=" + m_serverViewportX + "," + m_serverViewportY + " " + m_serverViewportWidth + "x" + m_serverViewportHeight
                + ", ClientViewport=" + m_clientViewportX + "," + m_clientViewportY + " " + m_clientViewportWidth + "x" + m_clientViewportHeight + ")";
    }
}
