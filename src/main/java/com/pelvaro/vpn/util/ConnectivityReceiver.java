/*
 * A singleton Observable that passes on Android connectivity broadcasts to its observers. One
 * static BroadcastReceiver, registered through registerReceiver for CONNECTIVITY_ACTION, checks
 * the active network on each broadcast. When that network is connected, it marks the singleton
 * changed and notifies observers with no argument; a disconnection is only logged. The bregistered
 * flag means unregisterReceiver calls the platform only while a registration is recorded.
 */
package com.pelvaro.vpn.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Observable;

/**
 * Broadcast receiver class to handle connectivity related intents
 * 
 */

public class ConnectivityReceiver extends Observable {
	private static final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private static final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isNetworkAvailable(context)) {
				Log.d("network", "connected");
				// notifyObservers does nothing unless setChanged was called first. The protected
				// setChanged can be called here because this anonymous class sits inside the
				// subclass.
				connectivityReceiver.setChanged();
				connectivityReceiver.notifyObservers();
			} else {
				Log.d("reconnect", "network disconnected");
			}
		}

		private boolean isNetworkAvailable(Context context) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, and that case counts as
			// unavailable.
			if (mNetworkInfo != null) {
				return mNetworkInfo.isConnected();
			}
			return false;
		}
	};
	private boolean bregistered = false;

	/*
	 * Constructs a ConnectivityReceiver
	 */
	private ConnectivityReceiver() {

	}

	/*
	 * Returns the instance of ConnectivityReceiver
	 */
	public static ConnectivityReceiver getInstance() {
		return connectivityReceiver;
	}

	/**
	 * Registers for ConnectivityAction intent
	 * 
	 * @param appContext
	 */
	public synchronized void registerReceiver(Context appContext) {
		bregistered = true;
		appContext.registerReceiver(broadcastReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * UnRegisters ConnectivityAction intent
	 * */
	public synchronized void unregisterReceiver(Context appContext) {
		// Without this check, the platform would be asked to unregister a receiver it does not
		// hold.
		if (bregistered) {
			appContext.unregisterReceiver(broadcastReceiver);
			bregistered = false;
		}
	}
}
