package com.pelvaro.client.module.vd.usb.monitoring.client;

import com.pelvaro.client.module.vd.usb.USBVirtualDriver;

/**
 * The session a monitor client serves: its id, by which the monitor service knows the client, and
 * the session's USB channel.
 */
public class CtxUsbSessionInfo {
    private volatile String sessionId;
    private volatile USBVirtualDriver usbVirtualDriver;

    public CtxUsbSessionInfo(String sessionId, USBVirtualDriver usbVirtualDriver) {
        this.sessionId = sessionId;
        this.usbVirtualDriver = usbVirtualDriver;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public USBVirtualDriver getUsbVirtualDriver() {
        return usbVirtualDriver;
    }

    public void setUsbVirtualDriver(USBVirtualDriver usbVirtualDriver) {
        this.usbVirtualDriver = usbVirtualDriver;
    }
}
