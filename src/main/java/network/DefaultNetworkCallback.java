package network;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Relays the system's default network callbacks to a NetworkChangeEvent.
 */
public class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    private NetworkChangeEvent networkChangeEvent;

    public void setNetworkChangeEvent(NetworkChangeEvent networkChangeEvent) {
        this.networkChangeEvent = networkChangeEvent;
    }

    @Override
    public void onAvailable(Network network) {
        if (networkChangeEvent != null) {
            networkChangeEvent.onNetworkAvailable();
        }
    }

    @Override
    public void onLost(Network network) {
        if (networkChangeEvent != null) {
            networkChangeEvent.onNetworkLost();
        }
    }
}
