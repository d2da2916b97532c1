/*
 * Defines the parcelable base for event messages sent across processes, carrying an event id, a
 * result code, an error code and a name. writeToParcel emits these four values in a fixed order
 * and the Parcel constructor reads them back in that same order. Each subclass calls the super
 * version first and then appends its own fields. Result and error codes start at the sentinels -2
 * and -1, which hasResultCode and hasErrorCode test against.
 */
package com.pelvaro.client.sessionmanager.eventmanager.baseevent;

import events.EventMessage;

import android.os.Parcel;
import android.os.Parcelable;

import app.session2.ProcessUtils;

public class BaseEvent implements EventMessage, Parcelable {

    /**
     * Starts as whatever ProcessUtils.getMyPid() returns; setEventId or the Parcel constructor
     * replace it.
     */
    private int eventId = ProcessUtils.getMyPid();

    /**
     * -2 here and -1 below mean not set; in the code shown these two fields change only when read
     * from a Parcel.
     */
    private int resultCode = -2;
    private int errorCode = -1;
    private String eventName;
    private Parcel parcel;

    public BaseEvent(String aEventName) {
        this.eventName = aEventName;
    }

    /**
     * Reads the four base fields in writeToParcel's order, then keeps the Parcel in parcel.
     */
    protected BaseEvent(Parcel in) {
        eventId = in.readInt();
        resultCode = in.readInt();
        errorCode = in.readInt();
        eventName = in.readString();
        parcel = in;
    }

    public static final Creator<BaseEvent> CREATOR = new Creator<BaseEvent>() {
        @Override
        public BaseEvent createFromParcel(Parcel in) {
            return new BaseEvent(in);
        }

        @Override
        public BaseEvent[] newArray(int size) {
            return new BaseEvent[size];
        }
    };

    public int getResultCode() {
        return resultCode;
    }

    public String getEventName() {
        return eventName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getEventId() {
        return eventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public boolean hasResultCode() {
        if (resultCode != -2) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasErrorCode() {
        if (errorCode != -1) {
            return true;
        } else {
            return false;
        }
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public Class<?> getType() {
        return getClass();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventId);
        dest.writeInt(resultCode);
        dest.writeInt(errorCode);
        dest.writeString(eventName);
    }


}
