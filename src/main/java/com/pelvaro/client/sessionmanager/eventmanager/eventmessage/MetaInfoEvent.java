/*
 * Carries the name of another event class inside a BaseEvent so it can cross a Parcel. The base
 * name is fixed to this class's own name, while getEventName is overridden to report the wrapped
 * class name instead. That wrapped name is written after the base fields and read back in the same
 * position.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import events.EventMessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

public class MetaInfoEvent extends BaseEvent implements Parcelable {

    private String className;

    protected MetaInfoEvent(Parcel in) {
        super(in);
        className = in.readString();
    }

    public MetaInfoEvent(Class<? extends EventMessage> eventType) {
        super(MetaInfoEvent.class.getName());
        this.className = eventType.getName();
    }


    /**
     * Example: new MetaInfoEvent(SessionInfoEvent.class).getEventName() yields SessionInfoEvent's
     * fully qualified name, not MetaInfoEvent's.
     */
    @Override
    public String getEventName() {
        return className;
    }

    public static final Creator<MetaInfoEvent> CREATOR = new Creator<MetaInfoEvent>() {
        @Override
        public MetaInfoEvent createFromParcel(Parcel in) {
            return new MetaInfoEvent(in);
        }

        @Override
        public MetaInfoEvent[] newArray(int size) {
            return new MetaInfoEvent[size];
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
