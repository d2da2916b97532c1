/*
 * Base class for network up/down listeners; subclasses implement the two abstract methods, which
 * CtxNetworkCallbackAPI24 invokes. It also stores a broadcast receiver and an API 24 callback
 * through plain accessors, so the listener can keep whichever notifier was attached to it.
 */
package com.pelvaro.client.Receiver.util.ctxnetworkevents;

public abstract class CtxNetworkChangeEvent {

    private CtxNetworkBroadcastReceiver ctxNetworkBroadcastReceiver;
    private CtxNetworkCallbackAPI24 ctxNetworkCallbackAPI24;

    public CtxNetworkBroadcastReceiver getCtxNetworkBroadcastReceiver() {
        return ctxNetworkBroadcastReceiver;
    }

    public void setCtxNetworkBroadcastReceiver(CtxNetworkBroadcastReceiver ctxNetworkBroadcastReceiver) {
        this.ctxNetworkBroadcastReceiver = ctxNetworkBroadcastReceiver;
    }

    public CtxNetworkCallbackAPI24 getCtxNetworkCallbackAPI24() {
        return ctxNetworkCallbackAPI24;
    }

    public void setCtxNetworkCallbackAPI24(CtxNetworkCallbackAPI24 ctxNetworkCallbackAPI24) {
        this.ctxNetworkCallbackAPI24 = ctxNetworkCallbackAPI24;
    }

    /**
     * Invoked from CtxNetworkCallbackAPI24.onAvailable.
     */
    public abstract void onNetworkConnected();

    /**
     * Invoked from CtxNetworkCallbackAPI24.onLost.
     */
    public abstract void onNetworkDisconnected();
}
