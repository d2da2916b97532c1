package com.pelvaro.client.module.vd.usb.monitoring.service.events;

/**
 * What happened to a USB device, as the monitor service reports it to its clients.
 */
public enum CtxUsbDeviceEvent {
    USB_ATTACHED,
    USB_DETACHED,
    USB_ACCEPTED_OR_ANNOUNCED_DEVICE_DETACHED
}
