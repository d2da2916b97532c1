/*
 * Carries one device event across the binder as two ints, the event's enum ordinal and then the
 * device id, and CREATOR rebuilds it by reading them in the same order.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device event and the id of the device it concerns, sent across the monitor service's binder.
 */
public class CtxUsbDeviceEventInfo implements Parcelable {
    private final CtxUsbDeviceEvent ctxUsbDeviceEvent;
    private final int deviceId;

    public CtxUsbDeviceEventInfo(CtxUsbDeviceEvent ctxUsbDeviceEvent, int deviceId) {
        this.ctxUsbDeviceEvent = ctxUsbDeviceEvent;
        this.deviceId = deviceId;
    }

    public CtxUsbDeviceEvent getCtxUsbDeviceEvent() {
        return ctxUsbDeviceEvent;
    }

    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal ties the wire value to the order of CtxUsbDeviceEvent's constants, so both
        // processes must share that order.
        dest.writeInt(ctxUsbDeviceEvent.ordinal());
        dest.writeInt(deviceId);
    }

    public static final Creator<CtxUsbDeviceEventInfo> CREATOR = new Creator<CtxUsbDeviceEventInfo>() {
        @Override
        public CtxUsbDeviceEventInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first int read is the ordinal and the
            // second is the id, which matches writeToParcel.
            return new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.values()[in.readInt()], in.readInt());
        }

        @Override
        public CtxUsbDeviceEventInfo[] newArray(int size) {
            return new CtxUsbDeviceEventInfo[size];
        }
    };
}
