/*
 * Dispatches event messages and delivers a ParcelSink under an integer id.
 */
package app.remote;

import events.EventMessage;

public interface RemoteCallback {

    void dispatch(EventMessage eventMessage) throws ClassNotFoundException;

    void deliver(int id, ParcelSink parcel);
}
