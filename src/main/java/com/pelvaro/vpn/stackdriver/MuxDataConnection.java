package com.pelvaro.vpn.stackdriver;

import android.text.TextUtils;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/* This represent connection for MUX protocol. The main difference between normal gateway connection is the 
 * Http header that are set for this connection*/
public class MuxDataConnection extends GatewayConnection {
	/**
	 * When an exception message contains this text, reconnect tries once at once instead of
	 * waiting for the network.
	 */
	private static final String CONNECTION_RESET = "Connection reset by peer";
	private static final int MAX_ATTEMPT = 5;
	private final ConnectivityReceiver connReceiver;
	private String cookie;
	private final String userAgent;

	public MuxDataConnection(ConnectionFactory factory,
			ConnectionParameters connParams, ConnectivityReceiver connReceiver)
	{
		super(factory.getConnection(null, connParams.host, null, false),
				connParams.host);
		this.cookie = connParams.cookie;
		this.userAgent = connParams.userAgent;
		this.connReceiver = connReceiver;
	}

	/*
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#createHeaders()
	 */
	@Override
	protected Map<String, String> createHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		// The cookie is read on each connect, so reconnects send the current value.
		headers.put("Cookie", cookie);
		headers.put("User-Agent", userAgent);
		headers.put("PRTCL", "UDP");
		// The stack reads tunnel type from the response, not from this request header.
		headers.put("TunnelType", "nocmp");
		return headers;
	}

	/*
	 * @see com.pelvaro.vpn.stackdriver.DataConnection#update(java.util.Observable, java.lang.Object)
	 */
	/*When connectivity is resume from lost this method will notify in @method reconnect */
	@Override
	public void update(Observable o, Object obj)
	{
		// Wakes reconnect when the network may be back; spurious wakes only cause an extra connect
		// attempt.
		synchronized (this) {
			notifyAll();
		}
	}
	
	/*When VPN connection lost try to reconnect for 5 times.
	 * If connection is reset then try to create the connection immediately*/
	@Override
	public boolean reconnect(String ex) throws InterruptedException {
		// If connection is reset no use waiting for network to come up
		if (!TextUtils.isEmpty(ex) && ex.contains(CONNECTION_RESET)) {
			boolean ret = false;
			try {
				connect();
				ret = true;
			} catch (IOException ie) {
			}
			return ret;
		}
		
		// Registers for connectivity changes and never removes itself, so repeated reconnects add
		// the same observer again.
		connReceiver.addObserver(this);
		
		int retry = 0;
		while (retry < MAX_ATTEMPT) 
		{
			CitrixVpnService vpnService= CitrixVpnService.getInstance();
			// Waits only while the service reports no network; with no service it retries without
			// waiting.
			if (null != vpnService && !vpnService.isNetworkAvailable()) 
			{
				synchronized (this) 
				{
					try 
					{
						wait();
					} 
					catch (InterruptedException ie) 
					{
						throw ie;
					}
				}
			}
			try 
			{
				connect();
				return true;
			} catch (IOException ie) 
			{
				// Up to 5 failed connects give false; an interrupt during the wait is rethrown.
				retry++;
			}
		}
		return false;
	}
}
