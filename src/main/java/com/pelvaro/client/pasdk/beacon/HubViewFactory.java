/*
 * Creates the hub view from the default shared preferences and keeps only the latest one live. It
 * returns null when the hub feature preference is off. Otherwise it reads the enter and exit
 * region thresholds and the hands-free flag, and dismisses the previous view if it is still
 * reachable and not destroyed. The new view is remembered only by weak reference, so the factory
 * doesn't keep it alive.
 */
package com.pelvaro.client.pasdk.beacon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

public class HubViewFactory {
    private static WeakReference currentView;
    public static HubView createHubView(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean("enableWorkspaceHub", false)) {
            return null;
        }
        int enterRP;
        int exitRP;
        // Thresholds may be stored as ints or as strings. A ClassCastException switches to parsing
        // the string form, with defaults of -40 and -70 either way.
        try {
            enterRP = prefs.getInt("enterRegion", -40);
            exitRP = prefs.getInt("exitRegion", -70);
        } catch (ClassCastException e) {
            enterRP = Integer.parseInt(prefs.getString("enterRegion", String.valueOf(-40)));
            exitRP = Integer.parseInt(prefs.getString("exitRegion", String.valueOf(-70)));
        }
        boolean autoConnect = prefs.getBoolean("enableHandFree", false);

        if (currentView != null && currentView.get() != null) {
            HubView hubView = (HubView) currentView.get();
            if (!hubView.isDestroyed()) {
                // dismiss the previous ranger
                hubView.dismiss();
            }
        }

        HubView hubView = new BeaconRanger(activity, enterRP, exitRP, autoConnect);
        currentView = new WeakReference<HubView>(hubView);
        return hubView;
    }
}
