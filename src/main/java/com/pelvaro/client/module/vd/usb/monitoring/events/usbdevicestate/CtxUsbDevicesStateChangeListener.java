package com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicestate;

import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;

/**
 * Told when the monitor service reports a change of a USB device.
 */
public interface CtxUsbDevicesStateChangeListener {
    void onUsbDeviceStateChanged(CtxUsbDeviceEventInfo deviceEventInfo);
}
