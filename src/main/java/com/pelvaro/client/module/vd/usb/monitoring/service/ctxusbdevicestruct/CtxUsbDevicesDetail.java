/*
 * Holds the list of redirected devices in a synchronized list and looks devices up by port detail
 * or by id. Single adds and gets are synchronized by the list wrapper. Iteration needs the list's
 * own lock, which is why both lookups hold it for the whole scan.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CtxUsbDevicesDetail {
    private List<CtxUsbDevice> redirectedDevices = Collections.synchronizedList(new ArrayList<>());

    /**
     * Returns the live list, so callers iterating it must synchronize on it as the lookups here
     * do.
     */
    public List<CtxUsbDevice> getRedirectedDevices() {
        return this.redirectedDevices;
    }

    public void addToRedirectedDevices(CtxUsbDevice ctxUsbDevice) {
        this.redirectedDevices.add(ctxUsbDevice);
    }

    /**
     * Case-insensitive match; the first device added that matches wins, and no match, including a
     * null argument, gives null.
     */
    public CtxUsbDevice getDeviceWithPortDetail(String portDetail) {
        synchronized (this.redirectedDevices) {
            for (CtxUsbDevice ctxUsbDevice : this.redirectedDevices) {
                if (ctxUsbDevice.getDevicePortDetail().equalsIgnoreCase(portDetail)) {
                    return ctxUsbDevice;
                }
            }
            return null;
        }
    }

    /**
     * Returns the first device with this id, or null if none matches; duplicate ids are not
     * prevented on add.
     */
    public CtxUsbDevice getDeviceWithDeviceId(int deviceId) {
        synchronized (this.redirectedDevices) {
            for (CtxUsbDevice ctxUsbDevice : this.redirectedDevices) {
                if (ctxUsbDevice.getDeviceId() == deviceId) {
                    return ctxUsbDevice;
                }
            }
            return null;
        }
    }
}
