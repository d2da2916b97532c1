/*
 * Static helpers that query Android's ConnectivityManager and WifiManager about the device's
 * connection. Two checks answer whether any link is up: one polls Wi-Fi, mobile and Ethernet in
 * turn, and the other looks only at the active network and also accepts a connecting state.
 * getActiveInterfaceHash condenses the active network into an integer so callers can later tell
 * whether the link changed. isConnectedOnMobileNetwork classifies that same active network by
 * type, and both go through the private active-network lookup.
 */
package com.pelvaro.auth.impl.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ConnectivityUtils
{
	/**
	 * A null context yields false; otherwise true as soon as Wi-Fi, then mobile, then Ethernet
	 * reports connected.
	 */
	public static boolean isNetworkConnected(Context context)
	{
	    boolean bIsConnected = false;
	    if(context != null)
	    {
	        // This class answers queries about the state of network connectivity and is the recommended way
	        // to determine whether a user has connectivity (among many things)
	        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            
	        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo m3GNetwork= connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo mLAN= connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
	        
	        if(mWifi != null)
	        	bIsConnected = mWifi.isConnected();
	        // Later types are consulted only while nothing earlier was connected, so the first
	        // connected type decides.
	        if(bIsConnected == false)
	        {
	        	if(m3GNetwork != null)
	        		bIsConnected = m3GNetwork.isConnected();
	        }
	        if(bIsConnected == false)
	        {
	        	if(mLAN != null)
	        		bIsConnected = mLAN.isConnected();
	        }
	        
	    }
	    return bIsConnected;
	}

    /**
     * Unlike isNetworkConnected, the context must be non-null here.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

	/**
	 * Returns -1 when there is no connected active network. For Wi-Fi the type name and the
	 * configured network id are hashed together, so moving between two Wi-Fi networks changes the
	 * value. Other types hash only their type name.
	 */
	public static int getActiveInterfaceHash(Context context) 
	{
		int hash = -1;
		NetworkInfo networkInfo = ConnectivityUtils.getActiveNetwork(context);
		if (networkInfo != null && networkInfo.isConnected()) 
		{
			final int networkTypeId = networkInfo.getType();
			final String networkTypeString = networkInfo.getTypeName();
			if (ConnectivityManager.TYPE_WIFI == networkTypeId) 
			{
				final int id = ConnectivityUtils.getWifiNetworkId(context);
				// Example: type name "WIFI" with network id 3 hashes the string "WIFI3".
				hash = (networkTypeString + Integer.toString(id, 10)).hashCode();
			} 
			else 
			{
				hash = (networkTypeString).hashCode();
			}
		}
		return hash;
	}
    
	public static boolean isConnectedOnMobileNetwork(Context context)
	{
		boolean result = false;
		NetworkInfo networkInfo = ConnectivityUtils.getActiveNetwork(context);
		if (networkInfo != null && networkInfo.isConnected()) 
		{
			// Every TYPE_MOBILE variant gives true; Wi-Fi, Ethernet and any other type leave the
			// result false.
			switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				result = true;
				break;
			case ConnectivityManager.TYPE_WIFI:
			default:
				break;
			}
		}

		return result;
	}
    
	/**
	 * Returns null when no network is active; callers check for that.
	 */
	private static NetworkInfo getActiveNetwork(Context context) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo;
	}

	/**
	 * Yields -1 when WifiManager or its connection info is unavailable.
	 */
	private static int getWifiNetworkId(Context context)
	{

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		int id = -1;
		if (wifiManager != null) 
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) 
			{
				id = wifiInfo.getNetworkId();
			} 
		}
		return id;
	}
}
