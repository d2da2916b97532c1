// Stand-in for the smart-card library's PcscClientCallback :
// the binder callback RemoteConnectionAndroid hands the PC/SC service; it passes reader events on to the
// registered PcscReaderCallback on its activity's UI thread.
package com.galrinex.android.pcsclite.client;

import android.app.Activity;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

public class PcscClientCallback extends IRemotePcscClientCallback.Stub {
    private PcscReaderCallback readerCallback;
    private Activity activity;

    public synchronized boolean register(PcscReaderCallback callback, Activity activity) {
        if (readerCallback != null) {
            return false;
        }
        this.readerCallback = callback;
        this.activity = activity;
        return true;
    }

    public synchronized void unregister(PcscReaderCallback callback) {
        if (readerCallback == callback) {
            readerCallback = null;
            activity = null;
        }
    }

    /** Version 6 of the client protocol: the service sends the V2 events with full descriptions. */
    @Override
    public int clientVersion() {
        return 6 << 24;
    }

    /** Only a service older than version 6 sends these; its names alone describe no reader. */
    @Override
    public void readerAttached(String name, String type) {
        post(PcscReaderCallback::remoteServiceDoesNotSupportThisInterface);
    }

    @Override
    public void readerDetached(String name, String type) {
        post(PcscReaderCallback::remoteServiceDoesNotSupportThisInterface);
    }

    @Override
    public void readerAttachedV2(InterfaceDescription reader, VendorDescription vendor) {
        post(cb -> cb.readerAttached(reader, vendor));
    }

    @Override
    public void readerDetachedV2(InterfaceDescription reader) {
        post(cb -> cb.readerDetached(reader));
    }

    private void post(java.util.function.Consumer<PcscReaderCallback> event) {
        final PcscReaderCallback cb;
        final Activity target;
        synchronized (this) {
            cb = readerCallback;
            target = activity;
        }
        if (cb == null) {
            return;
        }
        if (target != null) {
            target.runOnUiThread(() -> event.accept(cb));
        } else {
            event.accept(cb);
        }
    }
}
