/*
 * Handles event messages with a boolean result, and attaches ParcelSinks by id.
 */
package app.remote;

import events.EventMessage;

public interface RemoteHandler {
    boolean handle(EventMessage eventMessage) throws ClassNotFoundException;

    void attach(int id, ParcelSink parcel);
}
