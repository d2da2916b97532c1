/*
 * Holds the state of one URB request. This covers its handle, transfer type, device id, the
 * endpoint, data, length and flags it was submitted with, and the items it was split into. Its
 * progress flags and outstanding-request counter are atomic objects that the getters return
 * directly. Threads that share a request therefore update the same instances rather than copies.
 */
package com.pelvaro.client.module.vd.usb.impl.transfers.urb;

import android.hardware.usb.UsbEndpoint;

import com.pelvaro.client.module.vd.usb.impl.CtxUsbTransferTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CtxUrbReq {
    /**
     * Fields that are replaced through setters are volatile, so a value set on one thread is
     * visible to others without extra locking.
     */
    private volatile int urbHandle;
    private volatile CtxUsbTransferTypes transferType;
    private volatile int deviceId;


    //Orginal request data
    private volatile byte[] orginalData;
    private volatile int orginalDataLength;
    private volatile int orginalFlags;
    private volatile int orginalEndPoint;


    private volatile UsbEndpoint usbEndpoint;

    /**
     * The synchronized wrapper locks single calls only, so callers that iterate over the list must
     * hold its lock, as getUrbItemForURB does.
     */
    private List<CtxUrbItem> ctxUrbItems = Collections.synchronizedList(new ArrayList<CtxUrbItem>());

    /**
     * These fields are never reassigned in this class, so callers change state through methods
     * such as set, compareAndSet or incrementAndGet on the returned objects.
     */
    private volatile AtomicBoolean isUrbTransferReqCancelled = new AtomicBoolean(false);
    private volatile AtomicBoolean isInTransfer = new AtomicBoolean(false);
    private volatile AtomicInteger outStandingRequests = new AtomicInteger(0);
    private volatile AtomicBoolean transferCompleted = new AtomicBoolean(false);


    /**
     * Returns the live shared list itself, so any change a caller makes affects this request.
     */
    public List<CtxUrbItem> getCtxUrbItems() {
        return ctxUrbItems;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public AtomicBoolean getIsInTransfer() {
        return isInTransfer;
    }

    public AtomicBoolean getIsUrbTransferReqCancelled() {
        return isUrbTransferReqCancelled;
    }


    public int getOrginalEndPoint() {
        return orginalEndPoint;
    }

    public AtomicInteger getOutStandingRequests() {
        return outStandingRequests;
    }

    public AtomicBoolean getTransferCompleted() {
        return transferCompleted;
    }

    public CtxUsbTransferTypes getTransferType() {
        return transferType;
    }

    public int getUrbHandle() {
        return urbHandle;
    }

    public CtxUrbItem getUrbItemForURB(int urbItemId) {
        // The lock keeps other threads from changing the list during the scan, because an
        // unguarded iteration could throw ConcurrentModificationException.
        synchronized (ctxUrbItems) {
            for (CtxUrbItem item : ctxUrbItems) {
                // The first item with a matching id is returned, and null is returned when nothing
                // matches.
                if (item.urbItemId == urbItemId)
                    return item;
            }
        }
        return null;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setOrginalData(byte[] orginalData) {
        this.orginalData = orginalData;
    }

    public void setOrginalDataLength(int orginalDataLength) {
        this.orginalDataLength = orginalDataLength;
    }

    public void setOrginalEndPoint(int orginalEndPoint) {
        this.orginalEndPoint = orginalEndPoint;
    }

    public void setOrginalFlags(int orginalFlags) {
        this.orginalFlags = orginalFlags;
    }

    public void setTransferType(CtxUsbTransferTypes transferType) {
        this.transferType = transferType;
    }

    public void setUrbHandle(int urbHandle) {
        this.urbHandle = urbHandle;
    }

    public void setUsbEndpoint(UsbEndpoint usbEndpoint) {
        this.usbEndpoint = usbEndpoint;
    }


}
