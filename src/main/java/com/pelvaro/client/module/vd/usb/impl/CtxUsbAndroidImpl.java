/*
 * Implements the USB access calls by passing each one straight to the standard Android UsbManager.
 */
package com.pelvaro.client.module.vd.usb.impl;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.pelvaro.util.LogFacade;

import java.util.HashMap;

public class CtxUsbAndroidImpl extends CtxUsbCommonImpl implements CtxUsb {
    @Override
    public HashMap<String, UsbDevice> getDeviceList(UsbManager manager) {
        HashMap<String, UsbDevice> deviceList = null;
        try {
            // If the list cannot be read, the exception is logged and an empty map is returned, so
            // callers can iterate over the result without a special case.
            deviceList = manager.getDeviceList();
        } catch (Exception e) {
            LogFacade.e("CtxUsb", "get Device List in Android Implementation failed. ");
            deviceList = new HashMap<String, UsbDevice>();
        }
        return deviceList;
    }

    @Override
    public boolean hasPermission(UsbManager manager, UsbDevice device) {

        return manager.hasPermission(device);
    }

    @Override
    public UsbDeviceConnection openDevice(UsbManager manager, UsbDevice device) {
        return manager.openDevice(device);
    }

    @Override
    public void requestPermission(PendingIntent permissionIntent, UsbDevice device, UsbManager manager) {
        // The platform call takes the device first and the intent second, which is the reverse of
        // this method's parameters.
        manager.requestPermission(device, permissionIntent);
    }
}
