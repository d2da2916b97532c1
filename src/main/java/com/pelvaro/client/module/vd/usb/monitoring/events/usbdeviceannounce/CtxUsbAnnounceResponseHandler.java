package com.pelvaro.client.module.vd.usb.monitoring.events.usbdeviceannounce;

/**
 * Told how the host answered the announcement of a redirected device.
 */
public interface CtxUsbAnnounceResponseHandler {
    void onUsbDeviceAccepted(int deviceId);

    void onUsbDeviceRejected(int deviceId);

    void onUsbDeviceConnectionError(int deviceId);
}
