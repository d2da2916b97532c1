/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct;

public abstract class CtxUsbDeviceStructBase {
}
