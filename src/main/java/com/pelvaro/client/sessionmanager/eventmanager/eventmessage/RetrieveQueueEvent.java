/*
 * Wraps the name of an event class in a BaseEvent so that class can be named across a Parcel. The
 * constructor stores the given class name, getEventName returns it instead of the base name, and
 * it travels after the base fields.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import events.EventMessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

public class RetrieveQueueEvent extends BaseEvent implements Parcelable{

    private String className;

    /**
     * Base fields must be read first because writeToParcel writes them before className.
     */
    protected RetrieveQueueEvent(Parcel in) {
        super(in);
        className = in.readString();
    }

    public RetrieveQueueEvent(Class<? extends EventMessage> eventType) {
        super(RetrieveQueueEvent.class.getName());
        this.className = eventType.getName();
    }


    /**
     * The base name still holds RetrieveQueueEvent's own name and is written to the Parcel, but
     * callers of this getter see only the wrapped class name.
     */
    @Override
    public String getEventName() {
        return className;
    }

    public static final Creator<RetrieveQueueEvent> CREATOR = new Creator<RetrieveQueueEvent>() {
        @Override
        public RetrieveQueueEvent createFromParcel(Parcel in) {
            return new RetrieveQueueEvent(in);
        }

        @Override
        public RetrieveQueueEvent[] newArray(int size) {
            return new RetrieveQueueEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(className);
    }
}
