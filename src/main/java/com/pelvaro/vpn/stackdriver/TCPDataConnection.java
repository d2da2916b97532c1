package com.pelvaro.vpn.stackdriver;

import android.util.Log;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.RouteHelper;

import java.util.HashMap;
import java.util.Map;

/* This represent an connection which can be used to make http calls to establish TCP connection.
 * */
public class TCPDataConnection extends GatewayConnection {
	private final int destIP;
	private final String srcPort;
	private final String destPort;
	private final String cookie;
	private final String userAgent;

	/**
	 * Carries the backend target in headers so the gateway opens a TCP link to destIP:destPort.
	 */
	public TCPDataConnection( ConnectionFactory factory,
							ConnectionParameters connParams,
							int destIP, String srcPort,String destPort)
	{
		/*Return the connection to gateway*/
		
			super(factory.getConnection(null, connParams.host, null, false),
					connParams.host);
		
			this.destIP = destIP;
			this.srcPort = srcPort;
			this.destPort = destPort;
			this.cookie = connParams.cookie;
			this.userAgent = connParams.userAgent;
	}

	/*
	 * Overriding with the headers needed for TCP connection.
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#createHeaders()
	 */
	@Override
	protected Map<String, String> createHeaders() 
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie",cookie);
		headers.put("User-Agent",userAgent);
		headers.put("PRTCL", "TCP");
		headers.put("TunnelType", "nocmp");
		// destIP is an int turned into dotted form by RouteHelper.longToIP.
		headers.put("CSIP", RouteHelper.longToIP(destIP));
		headers.put("PORT", destPort);
		headers.put("SPORT", srcPort);
		// Logs backend address and ports on each header build.
		Log.d("TCPDataConnection","BackendIP:"+RouteHelper.longToIP(destIP)+"  BackendPort:"+destPort+"  SPORT:"+srcPort);
		return headers;	
	}

}
