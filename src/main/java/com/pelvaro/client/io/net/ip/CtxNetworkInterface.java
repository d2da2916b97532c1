package com.pelvaro.client.io.net.ip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Determines the details of the machine's currently connected tcp/ip network
 */
public class CtxNetworkInterface {

  private static final String WIFI = "WIFI";

  /** Returns an arbitrary - but repeatable - magic number to identify
   * the current network interface in use by this device.
   * Will use the same magic number if the underlying wifi network ID is the same
   * (i.e. switch between profiles of the same network)
   * @param context
   * @return hash identifying current network interface
   */
  public static int getActiveInterfaceHash(Context context) {
      
      // -1 is returned when there is no active network or it is not connected, so callers can tell
      // "no interface" apart from a real hash.
      int hash = -1;
      
      NetworkInfo network = getActiveNetwork(context);
      if(network != null) {
          if(network.isConnected()) { // is active network?
              String networkType = network.getTypeName();
              
              if(WIFI.equals(networkType)) {
                  int id = getWifiNetworkId(context);
                  // Appending the wifi network ID makes different wifi networks hash differently,
                  // while profiles sharing one ID hash the same. If no ID can be read, -1 is
                  // appended, e.g. "WIFI-1".
                  hash = (networkType + Integer.toString(id, 10)).hashCode();
              }
              else {
                  // Non-wifi networks are told apart by type name only, so two connections of the
                  // same type give the same hash.
                  hash = networkType.hashCode();
              }
          }
      }
      
      return hash;
  }
 
  private static NetworkInfo getActiveNetwork(Context context) {
      
      ConnectivityManager connectivityManager =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      // Returns null when there is no default network, which the caller treats as "no interface".
      return connectivityManager.getActiveNetworkInfo();                
  }
  /**
   *
   * @param context
   * @return the network ID of the currently connected wifi network
   */
  protected static int getWifiNetworkId(Context context) {
      
      // -1 is returned if the wifi service or its connection info is unavailable.
      int id = -1;
      
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if(wifiManager != null) {
          WifiInfo  info = wifiManager.getConnectionInfo();
          if(info != null) {
              id = info.getNetworkId();
          }
      }

      return id;
  }
}
