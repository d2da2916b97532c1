/*
 * Builds a BeaconRanger from the default shared preferences, or returns null when the
 * enableWorkspaceHub preference is false or absent.
 */
package com.pelvaro.client.pasdk.beacon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

public class RangerFactory {
	
	@Nullable
	public static IRanger getRangerInstance(Activity activity){
		IRanger ranger = null;
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean enableHub = sharedPreferences.getBoolean("enableWorkspaceHub", false);
		if(enableHub) {
			// RSSI thresholds are stored as strings and parsed here, so a non-numeric value throws
			// NumberFormatException; the defaults are -40 to enter and -70 to exit.
			int minRSSI = Integer.parseInt(sharedPreferences.getString("enterRegion", "-40"));
			int maxRSSI = Integer.parseInt(sharedPreferences.getString("exitRegion", "-70"));
			boolean handFreeMode = sharedPreferences.getBoolean("enableHandFree", true);
			ranger = new BeaconRanger(activity, minRSSI, maxRSSI, handFreeMode);
		}
		return ranger;
	}
}
