/*
 * Holds one authorization record: tracker id, tenant, encrypted token bytes, endpoint URL, a
 * validity flag, two sync times and two maps. It implements Parcelable so that it can cross
 * process or component bounds. writeToParcel and the private Parcel constructor must read and
 * write the fields in exactly the same order, because a Parcel keeps no field names. The maps are
 * carried as Bundles through CasMapUtils helpers, which the CREATOR rebuilds on the receiving
 * side.
 */
package com.pelvaro.cas.database.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.bundle.CasMapUtils;

import java.util.Map;

public class Authorization implements Parcelable {

    private long            id;
    private int userTrackerId;
    private String          tenant;
    private byte[]          eventHubTokenEncryptedData;
    private String          eventHubEndpointUrl;
    /**
     * Raw Map types. The Parcel path turns both maps into string Bundles, so entries that are not
     * strings may not survive a round trip.
     */
    private            Map          properties;
    private            Map          metadata;
    private boolean         valid;
    private long            lastSyncTime;
    private long            lastSuccessfulSyncTime;


    public Authorization(){}

    /**
     * Reads fields in the order writeToParcel wrote them. Moving or adding a field on one side
     * alone shifts every later read.
     */
    private Authorization(Parcel in) {
        id = in.readLong();
        userTrackerId = in.readInt();
        tenant = in.readString();
        // a length of -1 stands for a null array
        int len = in.readInt();
        // A length of 0 still allocates an empty array, so an empty array and a null array stay
        // distinct after the round trip.
        if(len!=-1){
            eventHubTokenEncryptedData = new byte[len];
            in.readByteArray(eventHubTokenEncryptedData);
        }
        eventHubEndpointUrl = in.readString();
        // Any stored int other than 1 reads back as false; writeToParcel only ever writes 1 or 0.
        valid = (in.readInt()==1);
        lastSyncTime = in.readLong();
        lastSuccessfulSyncTime = in.readLong();
        // Both maps use the string conversion on each side, so properties and metadata come back
        // as string maps.
        properties = CasMapUtils.bundleToStringMap(in.readBundle(getClass().getClassLoader()));
        metadata = CasMapUtils.bundleToStringMap(in.readBundle(getClass().getClassLoader()));
    }

    public String getEventHubEndpointUrl() {
        return eventHubEndpointUrl;
    }

    public String getTenant() {
        return tenant;
    }

    public byte[] getEventHubTokenEncryptedData() {
        return eventHubTokenEncryptedData;
    }

    public long getId() {
        return id;
    }

    @Override public int describeContents() {
        return 0;
    }

    public long getLastSuccessfulSyncTime() {
        return lastSuccessfulSyncTime;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public Map getProperties() {
        return properties;
    }

    public Map getMetadata() {
        return metadata;
    }

    public int getUserTrackerId() {
        return userTrackerId;
    }

    public boolean isValid() {
        return valid;
    }

    public void setEventHubEndpointUrl(String eventHubEndpointUrl) {
        this.eventHubEndpointUrl = eventHubEndpointUrl;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setEventHubTokenEncryptedData(byte[] eventHubTokenEncryptedData) {
        this.eventHubTokenEncryptedData = eventHubTokenEncryptedData;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setLastSuccessfulSyncTime(long lastSuccessfulSyncTime) {
        this.lastSuccessfulSyncTime = lastSuccessfulSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public void setMetadata(Map metadata) {
        this.metadata = metadata;
    }

    public void setUserTrackerId(int userTrackerId) {
        this.userTrackerId = userTrackerId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(userTrackerId);
        dest.writeString(tenant);
        // Writes -1 as a marker for a null array. For a 3-byte array it writes 3 and then the
        // bytes, and the reader uses that count to size its buffer.
        if(eventHubTokenEncryptedData==null)dest.writeInt(-1);
        else {
            dest.writeInt(eventHubTokenEncryptedData.length);
            dest.writeByteArray(eventHubTokenEncryptedData);
        }
        dest.writeString(eventHubEndpointUrl);
        dest.writeInt(valid?1:0);
        dest.writeLong(lastSyncTime);
        dest.writeLong(lastSuccessfulSyncTime);
        dest.writeBundle(CasMapUtils.toStringBundle(properties));
        dest.writeBundle(CasMapUtils.toStringBundle(metadata));
    }

    /**
     * The CREATOR rebuilds an instance through the private Parcel constructor, the only place that
     * reads a Parcel.
     */
    public static final Parcelable.Creator<Authorization> CREATOR = new Parcelable.Creator<Authorization>() {
        public Authorization createFromParcel(Parcel in) {
            return new Authorization(in);
        }

        public Authorization[] newArray(int size) {
            return new Authorization[size];
        }
    };
}
