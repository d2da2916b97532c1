/*
 * Binds to an Android service and reports the outcome through an RxJava emitter. A subclass
 * supplies the Intent to bind with and handles the IBinder it receives. bind() starts the
 * connection, the inner ServiceConnection forwards onServiceConnected to onBound, and unbind()
 * releases the connection. Errors raised while binding go to emitter.onError instead of being
 * thrown to the caller.
 */
package com.pelvaro.Receiver.managepolicy;

import io.reactivex.ObservableEmitter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Debug;
import android.os.IBinder;

public abstract class AbstractServiceConnector {
    private final Context context;
    /**
     * A single connection object is used for both bindService and unbindService, because Android
     * matches an unbind to the same ServiceConnection instance that was bound.
     */
    private final ServiceConnection connection = new BinderConnection();
    public final ObservableEmitter emitter;
    public boolean unbound = false;
    private String name = "unnamed";
    private int timeoutSeconds = 45;

    private class BinderConnection implements ServiceConnection {
        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName componentName) {
        }

        private BinderConnection() {
        }

        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AbstractServiceConnector.this.onBound(iBinder);
        }
    }

    public abstract Intent createIntent(Context context2);

    public abstract void onBound(IBinder iBinder);

    public AbstractServiceConnector(ObservableEmitter observableEmitter, Context context2) {
        this.emitter = observableEmitter;
        this.context = context2;
        if (Debug.isDebuggerConnected()) {
            // Shifting left by two multiplies by four, so with a debugger attached 45 becomes 180.
            this.timeoutSeconds <<= 2;
        }
    }

    public void bind() {
        if (this.unbound) {
            this.emitter.onError(new IllegalStateException());
        }
        try {
            // Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if it is not already
            // running; any exception thrown here is handed to the emitter.
            this.context.bindService(createIntent(this.context), this.connection, 1);
        } catch (Exception e) {
            this.emitter.onError(e);
        }
    }

    public void setName(String str) {
        this.name = str;
    }

    public void unbind() {
        // Set before unbinding so a later bind() reports an IllegalStateException; unbindService
        // throws IllegalArgumentException for a connection that is not bound, and that case is
        // only printed.
        this.unbound = true;
        try {
            this.context.unbindService(this.connection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // notify requires holding the object's monitor, so the lock is taken first; it wakes one
        // thread waiting on the connection object, if there is one.
        synchronized (this.connection) {
            this.connection.notify();
        }
    }
}
