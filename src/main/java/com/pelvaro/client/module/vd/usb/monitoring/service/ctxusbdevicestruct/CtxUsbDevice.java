/*
 * Describes one USB device as seen by the monitor: its redirection state, id, port detail, owning
 * session id and name. The class is Parcelable so devices can cross Binder, as in the
 * auto-redirection callback. writeToParcel and the private Parcel constructor must use the same
 * field order: state ordinal, port detail, session id, name, then id. Each field is volatile, so
 * single reads and writes are visible across threads, but a group of setter calls is not atomic.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;

public class CtxUsbDevice implements Parcelable {
    public static final Parcelable.Creator<CtxUsbDevice> CREATOR = new Parcelable.Creator<CtxUsbDevice>() {
        @Override
        public CtxUsbDevice createFromParcel(Parcel parcel) {
            return new CtxUsbDevice(parcel);
        }

        @Override
        public CtxUsbDevice[] newArray(int i) {
            return new CtxUsbDevice[i];
        }
    };
    /**
     * Null is encoded as -1 on the wire.
     */
    private volatile USBRedirectState deviceState;
    private volatile int deviceId;
    private volatile String devicePortDetail;
    private volatile String redirectedSessionId;
    private volatile String usbDeviceName;

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    public CtxUsbDevice(USBRedirectState deviceState, int deviceId, String devicePortDetail, String redirectedSessionId, String usbDeviceName) {
        this.deviceState = deviceState;
        this.deviceId = deviceId;
        this.devicePortDetail = devicePortDetail;
        this.redirectedSessionId = redirectedSessionId;
        this.usbDeviceName = usbDeviceName;
    }

    private CtxUsbDevice(Parcel parcel) {
        int readInt = parcel.readInt();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, so both sides
        // need the same USBRedirectState constants.
        this.deviceState = readInt == -1 ? null : USBRedirectState.values()[readInt];
        this.devicePortDetail = parcel.readString();
        this.redirectedSessionId = parcel.readString();
        this.usbDeviceName = parcel.readString();
        this.deviceId = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writing ordinal 3 is read back as values()[3], which is VETOED with the current constant
        // order.
        parcel.writeInt(this.deviceState == null ? -1 : this.deviceState.ordinal());
        parcel.writeString(this.devicePortDetail);
        parcel.writeString(this.redirectedSessionId);
        parcel.writeString(this.usbDeviceName);
        parcel.writeInt(this.deviceId);
    }

    public USBRedirectState getDeviceState() {
        return this.deviceState;
    }

    public void setDeviceState(USBRedirectState deviceState) {
        this.deviceState = deviceState;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevicePortDetail() {
        return this.devicePortDetail;
    }

    public void setDevicePortDetail(String devicePortDetail) {
        this.devicePortDetail = devicePortDetail;
    }

    public String getRedirectedSessionId() {
        return this.redirectedSessionId;
    }

    public void setRedirectedSessionId(String redirectedSessionId) {
        this.redirectedSessionId = redirectedSessionId;
    }

    public String getUsbDeviceName() {
        return this.usbDeviceName;
    }

    public void setUsbDeviceName(String usbDeviceName) {
        this.usbDeviceName = usbDeviceName;
    }
}
