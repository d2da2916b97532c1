/*
 * Forwards system network callbacks to an attached CtxNetworkChangeEvent. A network becoming
 * available maps to onNetworkConnected, and a lost network maps to onNetworkDisconnected.
 */
package com.pelvaro.client.Receiver.util.ctxnetworkevents;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.N)
public class CtxNetworkCallbackAPI24 extends ConnectivityManager.NetworkCallback {

    /**
     * Must be set before this callback is registered, since both overrides call it directly.
     */
    private CtxNetworkChangeEvent ctxNetworkChangeEvent;
    
    public CtxNetworkChangeEvent getCtxNetworkChangeEvent() {
        return ctxNetworkChangeEvent;
    }

    public void setCtxNetworkChangeEvent(CtxNetworkChangeEvent ctxNetworkChangeEvent) {
        this.ctxNetworkChangeEvent = ctxNetworkChangeEvent;
    }

    @Override
    public void onAvailable(Network network) {
        ctxNetworkChangeEvent.onNetworkConnected();
    }

    @Override
    public void onLost(Network network) {
        ctxNetworkChangeEvent.onNetworkDisconnected();
    }
}
