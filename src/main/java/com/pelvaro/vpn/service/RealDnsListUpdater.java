/*
 * Finds the DNS servers of the active network and returns the first one as an int address. getdns
 * rebuilds the cached list only while the refresh flag is set. The constructor runs it once, and
 * each Observable update sets the flag again so the next call reads the servers anew. Wi-Fi
 * servers come from DhcpInfo after a byte swap, and other networks' servers from link properties
 * read through reflection.
 */
package com.pelvaro.vpn.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelvaro.vpn.util.RouteHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

public class RealDnsListUpdater implements Observer {

	private ArrayList<Integer> dnsServers;
	private Context con;
	/**
	 * Starts true, so the constructor's first getdns call fills the list.
	 */
	private volatile boolean refresh=true;
	
	public RealDnsListUpdater(Context con){
		dnsServers = new ArrayList<Integer>();
		this.con=con;
		dnsServers.clear();
		getdns();
	}

	/**
	 * Returns null when there is no active network or it is not connected.
	 */
	public NetworkInfo findActiveInt() {
		 ConnectivityManager connectivityManager = 
				 (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
	     if (!(mNetworkInfo == null || !mNetworkInfo.isConnected()))	     
	    	 return mNetworkInfo;
	     return null;
	}
	public int getdns() {
	
		if(this.refresh){
		
			// Cleared before the lookup, so a lookup that finds no network or throws leaves an
			// empty list until the next update.
			refresh=false;
			dnsServers.clear();
	        NetworkInfo networkInfo =  findActiveInt();
	        if (networkInfo == null)
	        	return 0;
		    // Both dns1 and dns2 are added, even when dns2 is zero.
		    if (networkInfo.getTypeName().equals("WIFI")) {
		                
		    	WifiManager wifi =
		                (WifiManager)con.getSystemService(Context.WIFI_SERVICE);
		        if (wifi != null) {
		        	DhcpInfo dhcpInfo = wifi.getDhcpInfo();
		        	if (dhcpInfo != null) {
		        		dnsServers.add(Integer.valueOf(networkToHostOrder(dhcpInfo.dns1)));
		        		dnsServers.add(Integer.valueOf(networkToHostOrder(dhcpInfo.dns2)));
		            }
		        }

		    }
		    else {
		    	ConnectivityManager cm = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
	                try {
	                        // hidden API, reached through reflection
	                        Method m = cm.getClass().getMethod("getActiveLinkProperties");
	                        Object linkProperties = m.invoke(cm);
	                        if (linkProperties != null) {
	                                Method get_dns = linkProperties.getClass().getMethod("getDnses");
	                                @SuppressWarnings("unchecked")
	                                Collection<InetAddress> dnses = (Collection<InetAddress>)get_dns.invoke(linkProperties);                                      
	                             	if(dnses!= null && dnses.size()>0)
	                                {	
	                                	// Each address string becomes an int through
	                                	// RouteHelper.ipToLong, and the cast truncates it to 32
	                                	// bits.
	                                	for(InetAddress add : dnses)
	                                		dnsServers.add(Integer.valueOf(
	                                				(int)RouteHelper.ipToLong(add.getHostAddress())));
	                                }
	                        }
	                        else Log.d("DNS", "No active interface");
	                } catch (NoSuchMethodException e) {
	                        e.printStackTrace();
	                } catch (IllegalArgumentException e) {
	                        e.printStackTrace();
	                } catch (IllegalAccessException e) {
	                        e.printStackTrace();
	                } catch (InvocationTargetException e) {
	                        e.printStackTrace();
	                }



		    }
		}
		// Returns the cached first server, or 0 when the list is empty.
		return dnsServers.size()>0?dnsServers.get(0):0;

		}
		
		/**
		 * Reverses the byte order, so 0x0100A8C0 becomes 0xC0A80001. The & 0xFF after the 24-bit
		 * shift drops the bits that the arithmetic shift copies in when the top byte is 0x80 or
		 * more.
		 */
		int networkToHostOrder(int addr) {
			
			int a3 = (addr & 0xFF000000) >> 24 & 0xFF;
			int a2 = (addr & 0x00FF0000) >> 16 << 8 & 0xFF00;
			int a1 = (addr & 0x0000FF00) >> 8 << 16 & 0xFF0000;
			int a0 = (addr & 0x000000FF) << 24;
			return a0 + a1 + a2 + a3;
			
		}
	@Override
	public void update(Observable observable, Object data) {
		
		refresh=true;
	}
}
