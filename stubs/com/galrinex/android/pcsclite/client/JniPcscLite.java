// Stand-in for the smart-card library's JniPcscLite :
// a client's handle on the PC/SC service. Binding and callbacks go through the first commit's
// RemoteConnectionAndroid; the PC/SC calls themselves are PcscLite's.
package com.galrinex.android.pcsclite.client;

import android.app.Activity;
import android.content.Context;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsclite.client.android.RemoteConnectionAndroid;

import java.util.List;

/**
 * Keeps the application context, or the given context when that is null, and hands every bind,
 * reader-list and register call to a RemoteConnectionAndroid built around this object; the
 * protected constructor also passes unify on to it.
 */
public class JniPcscLite implements RemoteConnectionInterface {
    private final Context applicationContext;
    private final RemoteConnectionAndroid connection;

    public JniPcscLite(Context context) {
        this.applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connection = new RemoteConnectionAndroid(this);
    }

    protected JniPcscLite(Context context, boolean unify) {
        this.applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connection = new RemoteConnectionAndroid(this, unify);
    }

    public Context applicationContext() {
        return applicationContext;
    }

    @Override
    public boolean bindPcscService() {
        return connection.bindPcscService();
    }

    @Override
    public void unbindPcscService() {
        connection.unbindPcscService();
    }

    @Override
    public List<InterfaceDescription> interfaces() {
        return connection.interfaces();
    }

    @Override
    public boolean register(PcscStatusCallback callback, Activity activity) {
        return connection.register(callback, activity);
    }

    @Override
    public void unregister(PcscStatusCallback callback) {
        connection.unregister(callback);
    }

    @Override
    public boolean register(PcscReaderCallback callback, Activity activity) {
        return connection.register(callback, activity);
    }

    @Override
    public void unregister(PcscReaderCallback callback) {
        connection.unregister(callback);
    }
}
