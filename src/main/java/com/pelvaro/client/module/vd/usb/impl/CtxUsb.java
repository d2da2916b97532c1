/*
 * Declares one platform backend for USB redirection; CtxImplRegistry maps the names "android" and
 * "chrome" to CtxUsbAndroidImpl and CtxUsbChromeImpl. Its methods cover device listing, permission
 * and opening through UsbManager, URB handling on long handles, raw device calls on a file
 * descriptor, transfer queueing, and analytics reporting.
 */
package com.pelvaro.client.module.vd.usb.impl;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;

import java.util.HashMap;
import java.util.List;

/**
 * The platform's USB access that CtxUsbContext hands every call to: device listing and permission
 * (Android or ChromeOS), and the URB and device calls of the native redirection library.
 */
public interface CtxUsb {
    /**
     * The listing, permission and open methods receive the UsbManager from the caller on each
     * call.
     */
    HashMap<String, UsbDevice> getDeviceList(UsbManager manager);

    boolean hasPermission(UsbManager manager, UsbDevice device);

    UsbDeviceConnection openDevice(UsbManager manager, UsbDevice device);

    void requestPermission(PendingIntent permissionIntent, UsbDevice device, UsbManager manager);

    void cleanUpUrbsOnDeviceRemovalForDeviceId(int deviceId);

    void initializeUsbReaperForTransfers(int deviceId, CtxUsbMonitorClient ctxUsbMonitorClient);

    /**
     * URBs are passed around as long values; they are built or submitted here, then reaped, read,
     * discarded or freed by the methods that follow.
     */
    long submitUrb(int fileDescriptor, long ptrToUrb, int[] arr);

    void freeMemoryBulk(long[] arrayOfPointerAdresses, boolean[] arrayOfSuccess, long len);

    void freeMemoryForURB(long ptr, boolean isSubmitFalied);

    byte[] reapUrb(int fileDescriptor, long[] reapData);

    byte[] getBufferDataFromUrb(long ptr);

    int discardUrb(int fileDescriptor, long ptrToUrb);

    void freeUrb(long ptr);

    /**
     * These calls take the file descriptor of an opened device and return an int result from the
     * backend.
     */
    int disconnectFromKernel(int fileDescriptor, int deviceid);

    int resetEndpoint(int fd, int enpointAddress);

    int clearHalt(int fd, int endpointAddress);

    int resetDevice(int fd);

    int claimInterface(int fd, int interfaceNumber);

    int releaseInterface(int fd, int interfaceNumber);

    int controlTransfer(int fd, int requestType, int request, int value, int index, int length, byte[] buffer);

    int setConfiguration(int fd, int index);

    int setAltInterface(int fd, int interfaceNumber, int altsettingNumber);

    /**
     * This variant submits the URB itself and takes the descriptor and reap array;
     * buildUrbForTransferType instead returns the URB as a long for the caller to submit.
     */
    void buildAndSubmitUrbForTransferType(CtxUsbTransferTypes ctxTransferTypes, int orginalEndPoint, int orginalFlags, byte[] itemData, int length,
                                          int orginalUsedLength, int urbHandle, int urbItemId, boolean isInTransfer, int fd, long[] reapArray);

    long buildUrbForTransferType(CtxUsbTransferTypes ctxTransferTypes, int orginalEndPoint, int orginalFlags, byte[] originalData, int length,
                                 int orginalUsedLength, int urbHandle, int urbItemId, boolean isInTransfer);

    /**
     * Unlike the descriptor-based calls above, this one works on the platform UsbEndpoint and
     * UsbDeviceConnection objects.
     */
    void queueTransfer(CtxUsbTransferTypes typeOfTransfer, CtxUsbMonitorClient ctxUsbMonitorClient, int deviceId, int urbHandle, int endPointAddress,
                       int flags, int length, byte[] bytesToSend, UsbEndpoint endpoint, UsbDeviceConnection connection);

    void sendAnalyticsEventForDevices(List<CtxDeviceDetailForAnalytics> ctxDeviceDetailForAnalyticsList, String eventAction);

    void sendAnalyticsEventForUsbRedirection(String eventAction, String eventLabel);
}
