/*
 * Implements the same USB access calls as the standard Android version, but runs them through
 * methods named arc* that are looked up by reflection on the manager's runtime class. Any lookup
 * or call failure is logged and turned into a fallback value. The fallback is an empty device map,
 * false for permission, a null connection, or no action for a permission request.
 */
package com.pelvaro.client.module.vd.usb.impl;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.pelvaro.util.LogFacade;

import java.lang.reflect.Method;
import java.util.HashMap;

public class CtxUsbChromeImpl extends CtxUsbCommonImpl implements CtxUsb{
    @Override
    public HashMap<String,UsbDevice> getDeviceList(UsbManager manager) {
        HashMap<String,UsbDevice> deviceList = null;
        try {
            // getMethod only finds public methods with this exact name and parameter list, so a
            // manager class that lacks it throws here and the empty-map fallback is used.
            Method arcGetList = manager.getClass().getMethod("arcGetDeviceList");
            deviceList =(HashMap<String, UsbDevice>) arcGetList.invoke(manager);
        } catch (Exception e) {
            LogFacade.e("CtxUsb", "Exception in getDeviceList CtxUsbChromeImpl  "+e.toString());
            deviceList = new HashMap<String, UsbDevice>();
        }
        return deviceList;
    }

    @Override
    public boolean hasPermission(UsbManager manager, UsbDevice device) {
        boolean permissionGranted = false;
        try {
            Method arcHasPermission = manager.getClass().getMethod("arcHasPermission", UsbDevice.class);
            // A null result would fail when unboxed, and that exception is caught, so the method
            // returns false.
            permissionGranted =(Boolean) arcHasPermission.invoke(manager,device);
        } catch (Exception e) {
            LogFacade.e("CtxUsb", "Exception in getDeviceList CtxUsbChromeImpl  "+e.toString());
        }
        return permissionGranted;
    }

    @Override
    public UsbDeviceConnection openDevice(UsbManager manager, UsbDevice device) {
        UsbDeviceConnection connection = null;
        try {
            Method arcGetList = manager.getClass().getMethod("arcOpenDevice", UsbDevice.class);
            // Callers must check for null, because this is returned both when the lookup fails and
            // when the invoked method returns null.
            connection =(UsbDeviceConnection) arcGetList.invoke(manager,device);
        } catch (Exception e) {
            LogFacade.e("CtxUsb", "Exception in getDeviceList CtxUsbChromeImpl  "+e.toString());
        }
        return connection;
    }

    @Override
    public void requestPermission(PendingIntent permissionIntent, UsbDevice device, UsbManager manager) {
        try {
            Class<?>[] permissionParams = new Class<?>[] {UsbDevice.class,PendingIntent.class};
            // The parameter types must match exactly and in this order, device then intent, or the
            // lookup throws.
            Method arcGetList = manager.getClass().getMethod("arcRequestPermission", permissionParams);
            arcGetList.invoke(manager,device,permissionIntent);
        } catch (Exception e) {
            LogFacade.e("CtxUsb", "Exception in getDeviceList CtxUsbChromeImpl  "+e.toString());
        }
    }
}
