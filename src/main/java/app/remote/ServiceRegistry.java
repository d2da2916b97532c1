/*
 * Binds classes to RemoteCallbacks, registers ParcelSinks by id, unregisters by event message,
 * lists entries.
 */
package app.remote;

import java.util.List;

import events.EventMessage;

public interface ServiceRegistry {

    void bind(Class klass, RemoteCallback callback);

    void register(int id, ParcelSink parcel);

    void unregister(EventMessage eventMessage);

    List getEntries();
}
