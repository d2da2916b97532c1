/*
 * Keeps a process-wide registry that maps a caller-supplied device ID to a record of an Android
 * USB device, its open connection, its parsed descriptors and its redirect state. Static methods
 * add records, look them up by key or by Android device ID, update the redirect state from a stop
 * response, and remove records after closing their connection. The registry is a
 * ConcurrentHashMap, so lookups can run while records are added or removed.
 */
package com.pelvaro.client.module.vd.usb.USBDevice;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;

import java.util.concurrent.ConcurrentHashMap;

public class CtxUsbDevice
{
    /**
     * Keyed by the ID passed to addDevicetoList; adding the same ID again replaces the earlier
     * record.
     */
    private static ConcurrentHashMap<Integer, CtxUsbDevice> usbDevices = new ConcurrentHashMap<>();
    private static int nextUnitId = 1;

    private CtxUsbDescriptorParser descriptors;
    private UsbDeviceConnection connection;
    private UsbDevice usbDevice;
    private USBRedirectState redirectState;

    /**
     * The new record starts in the UNSET state with no descriptors until setDescriptors is called;
     * the given ID is returned unchanged.
     */
    public static int addDevicetoList(int deviceID, UsbDevice usbDevice, UsbDeviceConnection deviceConnection)
    {
        CtxUsbDevice ctxUsbDevice = new CtxUsbDevice();
        ctxUsbDevice.usbDevice = usbDevice;
        ctxUsbDevice.redirectState = USBRedirectState.UNSET;
        ctxUsbDevice.connection = deviceConnection;
        usbDevices.put(deviceID, ctxUsbDevice);

        return deviceID;
    }

    /**
     * The connection is closed before the record leaves the map; an unknown ID does nothing.
     */
    public static void cleanUpAndRemoveDevice(int deviceID)
    {
        CtxUsbDevice ctxUsbDevice = getDeviceForID(deviceID);
        if(ctxUsbDevice != null)
        {
            CtxUsbContext.tryCloseConnection(ctxUsbDevice.getConnection());
            usbDevices.remove(deviceID);
        }
    }

    /**
     * Status 0 sets STOPPED and status 4 sets INUSE; any other status, or an unknown ID, leaves
     * the state unchanged.
     */
    public static void deviceStopResponse(int deviceID, int status)
    {
        CtxUsbDevice ctxUsbDevice = getDeviceForID(deviceID);
        if(ctxUsbDevice != null)
        {
            if(status == 0)
            {
                ctxUsbDevice.setRedirectState(USBRedirectState.STOPPED);
            }
            else if(status == 4)
            {
                ctxUsbDevice.setRedirectState(USBRedirectState.INUSE);
            }
        }
    }

    /**
     * Scans every record and compares Android's own device ID, not the map key; returns the first
     * match or null.
     */
    public static CtxUsbDevice findCtxUsbDeviceByUsbDevice(UsbDevice usbDevice)
    {
        for(CtxUsbDevice ctxDevice : usbDevices.values())
        {
            if(ctxDevice.getUsbDevice().getDeviceId() == usbDevice.getDeviceId())
            {
                return ctxDevice;
            }
        }

        return null;
    }

    public static CtxUsbDevice getDeviceForID(int deviceID)
    {
        return usbDevices.get(deviceID);
    }

    public static ConcurrentHashMap<Integer, CtxUsbDevice> getUsbDevices()
    {
        // Returns the live map, so changes the caller makes alter the registry itself.
        return usbDevices;
    }

    public UsbDeviceConnection getConnection()
    {
        return connection;
    }

    public CtxUsbDescriptorParser getDescriptors()
    {
        return descriptors;
    }

    public USBRedirectState getRedirectState()
    {
        return redirectState;
    }

    public UsbDevice getUsbDevice()
    {
        return usbDevice;
    }

    public void setDescriptors(CtxUsbDescriptorParser descriptors)
    {
        this.descriptors = descriptors;
    }

    public void setRedirectState(USBRedirectState redirectState)
    {
        this.redirectState = redirectState;
    }

    public void setUsbDevice(UsbDevice usbDevice)
    {
        this.usbDevice = usbDevice;
    }
}
