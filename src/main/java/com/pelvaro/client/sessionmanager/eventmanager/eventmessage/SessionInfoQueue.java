/*
 * Bundles an array of SessionInfoEvent objects into one parcelable BaseEvent so a batch of session
 * commands can be sent at once. The base fields are written first, then the array through
 * writeParcelableArray, and the Parcel constructor reads them back in that order.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

public class SessionInfoQueue extends BaseEvent implements Parcelable {

    /**
     * The constructor stores the caller's array reference, so later changes to that array show
     * here.
     */
    private SessionInfoEvent[] events;

    public SessionInfoQueue(SessionInfoEvent[] events) {
        super(SessionInfoQueue.class.getName());
        this.events = events;
    }

    protected SessionInfoQueue(Parcel in) {
        super(in);
        // readParcelableArray always returns a Parcelable[], so the elements are copied over
        Parcelable[] parcelables = in.readParcelableArray(SessionInfoEvent.class.getClassLoader());
        // If the array read back is null, events stays null; the copy throws ArrayStoreException
        // if any element is not a SessionInfoEvent.
        if (parcelables != null) {
            this.events = new SessionInfoEvent[parcelables.length];
            System.arraycopy(parcelables, 0, this.events, 0, parcelables.length);
        }
    }

    public static final Creator<SessionInfoQueue> CREATOR = new Creator<SessionInfoQueue>() {
        @Override
        public SessionInfoQueue createFromParcel(Parcel in) {
            return new SessionInfoQueue(in);
        }

        @Override
        public SessionInfoQueue[] newArray(int size) {
            return new SessionInfoQueue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each element is written with its class name, which is why the reader passes
        // SessionInfoEvent's class loader.
        dest.writeParcelableArray(events, 0);
    }
}
