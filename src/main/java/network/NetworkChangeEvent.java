package network;

import android.content.BroadcastReceiver;

/**
 * Told when the device's default network comes or goes; keeps the callback (or receiver) that it
 * was registered with, so that it can be unregistered.
 */
public abstract class NetworkChangeEvent {
    private DefaultNetworkCallback networkCallback;
    private BroadcastReceiver receiver;

    public DefaultNetworkCallback getNetworkCallback() {
        return networkCallback;
    }

    public void setNetworkCallback(DefaultNetworkCallback networkCallback) {
        this.networkCallback = networkCallback;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    public abstract void onNetworkAvailable();

    public abstract void onNetworkLost();
}
