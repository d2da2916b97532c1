/*
 * Holds a destination network and mask exactly as given, without validation, with getters and a
 * one-line toString for logging.
 */
package com.pelvaro.vpn.util;

public class RouteEntry {
	
	String destNetwork;
	String netMask;
	
	public RouteEntry(String dest, String mask){
		destNetwork = dest;
		netMask = mask;
	}
	
	public String getDest(){
		return destNetwork;
	}
		
	public String getMask(){
		return netMask;
	}
	
	public String toString(){
		String ret = "Dest = "+destNetwork+":netMask = "+netMask;
		return ret;
	}

}
