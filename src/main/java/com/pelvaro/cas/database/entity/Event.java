/*
 * Holds one tracked event: tracker id, server id, type, timestamp string, payload, product name
 * and version, plus two maps of device and extra details. It implements Parcelable, with
 * writeToParcel and the private Parcel constructor mirroring each other field by field in one
 * fixed order. The two maps use different CasMapUtils conversions: deviceInfo goes through a
 * Parcelable Bundle and additionalInfo through a string Bundle. The CREATOR rebuilds instances
 * from a Parcel.
 */
package com.pelvaro.cas.database.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.bundle.CasMapUtils;

import java.util.Map;

public class Event implements Parcelable {
    /**
     * The row id, exposed through getId and setId even though the field is named _id.
     */
    private long _id;
    private int    trackerId;
    private String eventServerId;
    private String type;
    private String eventTimestamp;
    private String payload;
    private String productName;
    private String productVersion;
    /**
     * Raw Map whose values are packed as Parcelables when parcelled, unlike additionalInfo.
     */
    private Map deviceInfo;
    private Map additionalInfo;

    public Event(){}

    /**
     * Reads in the same order writeToParcel writes. The eight scalar fields come first, then the
     * two Bundles.
     */
    private Event(Parcel in) {
        _id = in.readLong();
        trackerId = in.readInt();
        eventServerId = in.readString();
        type = in.readString();
        eventTimestamp = in.readString();
        payload = in.readString();
        productName = in.readString();
        productVersion = in.readString();
        // The Parcelable conversion here must match toParcelableBundle in writeToParcel. Using the
        // string helper instead would lose values that are not strings.
        deviceInfo = CasMapUtils.bundleToParcelableMap(in.readBundle(getClass().getClassLoader()));
        // additionalInfo is paired with toStringBundle on the write side, so it comes back as a
        // string map.
        additionalInfo = CasMapUtils.bundleToStringMap(in.readBundle(getClass().getClassLoader()));
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getEventServerId() {
        return eventServerId;
    }

    public long getId() {
        return _id;
    }

    public Map getDeviceInfo() {
        return deviceInfo;
    }

    @Override public int describeContents() {
        return 0;
    }

    public String getPayload() {
        return payload;
    }

    public String getProductName() {
        return productName;
    }

    public String getEventTimestamp() {
        return eventTimestamp;
    }

    public int getTrackerId() {
        return trackerId;
    }

    public String getType() {
        return type;
    }

    public Map getAdditionalInfo() {
        return additionalInfo;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setEventServerId(String eventServerId) {
        this.eventServerId = eventServerId;
    }

    public void setId(long id) {
        this._id = id;
    }

    public void setDeviceInfo(Map deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setEventTimestamp(String eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public void setTrackerId(int trackerId) {
        this.trackerId = trackerId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAdditionalInfo(Map additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * The order here defines the Parcel layout the private constructor expects, so any new field
     * must be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeInt(trackerId);
        dest.writeString(eventServerId);
        dest.writeString(type);
        dest.writeString(eventTimestamp);
        dest.writeString(payload);
        dest.writeString(productName);
        dest.writeString(productVersion);
        // deviceInfo goes out as a Parcelable Bundle and additionalInfo as a string Bundle,
        // matching the reads in the constructor.
        dest.writeBundle(CasMapUtils.toParcelableBundle(deviceInfo));
        dest.writeBundle(CasMapUtils.toStringBundle(additionalInfo));
    }
}
