/*
 * Holds fixed connection settings for the gateway: server is the resolved IP, serverFQDN the host
 * name, and host combines the name, parsed port and scheme.
 */
package com.pelvaro.vpn.service;

import org.apache.http.HttpHost;

public class ConnectionParameters
{
	public final HttpHost host;	
	public final String port;
	public final String scheme;
	public final String cookie;
	public final String userAgent;
    public final String server;  
    public final String serverFQDN;
    
	public ConnectionParameters(String server, String serverFQDN, String port, String scheme, String cookie, String userAgent)
	{
		this.server=server;
	    this.serverFQDN=serverFQDN;	
		this.port=port;
		this.scheme=scheme;
		// A non-numeric port makes parseInt throw here.
		this.host = new HttpHost(serverFQDN,Integer.parseInt(port), scheme);
		this.cookie=cookie;
		this.userAgent=userAgent;
	}
}
