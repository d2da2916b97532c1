/*
 * Holds the two ends of one client's registration with the monitor service: the binder callback
 * passed to the service, and the listener that device events are passed on to.
 */
package com.pelvaro.client.module.vd.usb.monitoring.client;

import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicestate.CtxUsbDevicesStateChangeListener;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;

/**
 * Pairs the binder callback registered with the monitor service and the listener it passes the
 * device events on to.
 */
public class CtxClientMonitorStateChangeEventBinder {
    /**
     * Both fields are volatile, so a value set on one thread is seen by later reads on others. The
     * pair is not set as one step, and either may be null until its setter runs.
     */
    private volatile ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface;
    private volatile CtxUsbDevicesStateChangeListener stateChangeListener;

    public ICtxMonitorUsbDeviceStateChangeInterface getStateChangeInterface() {
        return stateChangeInterface;
    }

    public void setStateChangeInterface(ICtxMonitorUsbDeviceStateChangeInterface stateChangeInterface) {
        this.stateChangeInterface = stateChangeInterface;
    }

    public CtxUsbDevicesStateChangeListener getStateChangeListener() {
        return stateChangeListener;
    }

    public void setStateChangeListener(CtxUsbDevicesStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }
}
