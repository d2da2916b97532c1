// Stand-in for the smart-card library's BtClientCallback :
// the client side of the Bluetooth status service's callbacks, holding BtReader's registered
// BtStatusCallback and its activity, and the reader a connection was last asked for.
package com.galrinex.android.pcsclite.client;

import android.app.Activity;

public class BtClientCallback {
    /** The reader a connection was last asked for, which the connection events are about. */
    private static volatile String lastBtAddress;

    private BtStatusCallback statusCallback;
    private Activity activity;

    public static void setLastBtAddress(String address) {
        lastBtAddress = address;
    }

    public synchronized void register(BtStatusCallback callback, Activity activity) {
        this.statusCallback = callback;
        this.activity = activity;
    }

    public synchronized void unregister(BtStatusCallback callback) {
        if (statusCallback == callback) {
            statusCallback = null;
            activity = null;
        }
    }
}
