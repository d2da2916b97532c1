package state;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.resources.ResourceIds;
import com.pelvaro.hdx.client.gui.toolbar.csi.events.ConnectionStrengthEventBus;
import com.pelvaro.hdx.client.util.BooleanSource;

/**
 * Refreshes the toolbar's connection strength item when the device's network changes while the session screen is in
 * front.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final BooleanSource isActivityResumed;
    private boolean registered;

    public ConnectivityReceiver(BooleanSource isActivityResumed) {
        this.isActivityResumed = isActivityResumed;
    }

    public void register(Activity activity) {
        activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast handed over on registering tells the current network, not a change.
        if (isInitialStickyBroadcast() || !isActivityResumed.getAsBoolean()) {
            return;
        }
        ConnectionStrengthEventBus.Companion.getInstance().postEvent(new ConnectionStrengthEventBus.ConnectionStrengthEvent(
                ResourceIds.connectionStrength, ConnectionStrengthEventBus.EventType.CONNECTION_STRENGTH));
    }
}
