package com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicepermission;

import android.hardware.usb.UsbDevice;

/**
 * Told the user's answer to a USB permission request.
 */
public interface CtxPermissionResponse {
    void onUsbDevicePermissionGranted(UsbDevice usbDevice);

    void onUsbDevicePermissionDenied(UsbDevice usbDevice);
}
