/*
 * Static helpers over Android's ConnectivityManager and WifiManager. They compute an integer id
 * for the current connection, test for mobile data types, and test for a connected-or-connecting
 * network. NetworkLocationManager stores the id to notice when the device moves to another
 * network.
 */
package network.location;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {
 
	/**
	 * Example: on Wi-Fi whose network id is 3, the id is the hash of the type name followed by
	 * "3", so two saved Wi-Fi networks differ. A mobile connection hashes its type name alone, so
	 * networks of the same mobile type share one id. No connection gives -1.
	 */
	public static int getNetworkId(Context context) {
		NetworkInfo activeNetwork = getActiveNetworkInfo2(context);
		if (activeNetwork != null && activeNetwork.isConnected()) {
			int type = activeNetwork.getType();
			String typeName = activeNetwork.getTypeName();
			return (ConnectivityManager.TYPE_WIFI == type) ? (typeName + Integer.toString(getWifiNetworkId(context), 10)).hashCode() : typeName.hashCode();
		}
		
		return -1;
	}

	private static NetworkInfo getActiveNetworkInfo2(Context context) {
		return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
	
	private static int getWifiNetworkId(Context context) {
		
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
		if (wifiMgr != null) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if (wifiInfo != null) {
				return wifiInfo.getNetworkId();
			}
		}
		
		// Also returned when no Wi-Fi info exists, so the id then becomes the type name followed
		// by "-1".
		return -1;
	}

	// true when connected over one of the mobile network types
	public static boolean isNetworkTypeAllowed(Context context) {
		// Wi-Fi, Ethernet, any other type and no connection all give false.
		NetworkInfo activeNetwork = getActiveNetworkInfo2(context);
		if (activeNetwork != null && activeNetwork.isConnected()) {

			switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				return true;
			case ConnectivityManager.TYPE_MOBILE_MMS:
				return true;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return true;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				return true;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return true;
			}
		}
		return false;
	}

	// determines if we are potentially connected to a wifi/data network
	public static boolean isNetworkConnecting(Context context) {

		// Counts a network still being set up as available, unlike getNetworkId and
		// isNetworkTypeAllowed, which need a completed connection.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		return activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();

	}

}
