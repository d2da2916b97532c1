/*
 * Turns each connectivity broadcast into a call to onNetworkConnected or onNetworkDisconnected on
 * the listener set through the setter.
 */
package com.pelvaro.client.Receiver.util.ctxnetworkevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Relays connectivity broadcasts to a CtxNetworkChangeEvent set through the setter.
 */
public class CtxNetworkBroadcastReceiver extends BroadcastReceiver {

    /**
     * setCtxNetworkChangeEvent must be called before a broadcast is delivered, because onReceive
     * calls the listener without checking it for null.
     */
    private CtxNetworkChangeEvent ctxNetworkChangeEvent;

    public CtxNetworkChangeEvent getCtxNetworkChangeEvent() {
        return ctxNetworkChangeEvent;
    }

    public void setCtxNetworkChangeEvent(CtxNetworkChangeEvent ctxNetworkChangeEvent) {
        this.ctxNetworkChangeEvent = ctxNetworkChangeEvent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the current active network rather than the intent's extras. A null result means no
        // active network and is reported as a disconnect.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            ctxNetworkChangeEvent.onNetworkConnected();
        } else {
            ctxNetworkChangeEvent.onNetworkDisconnected();
        }
    }
}
