package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.config.ConfigEventHandler;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.service.ConnectionParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** This represent GatewayConnection for fetching configuration data*/
public class ConfigDataConnection extends GatewayConnection
{
	private final Request req;
	private final String cookie;
	private final String userAgent;
	
	/**
	 * The request is built once here with the cookie and user agent already copied, so the fields
	 * must be set before createHeaders is called.
	 */
	public ConfigDataConnection ( ConnectionFactory factory,
			ConnectionParameters connParams,
			ConfigEventHandler configHandler)
	{
		super
		(
			factory.getConnection(null, connParams.host, null, false),
			connParams.host
		);
		this.cookie = connParams.cookie;
		this.userAgent = connParams.userAgent;
		// Unlike the base class, this fetches "/cfg" and hands the response to the config handler
		// rather than reading tunnel data.
		req = new Request( "GET", connParams.host, null,"/cfg", null, 
				0,configHandler,createHeaders());
	}

	/*
	 * Overriding with the headers needed for config connection
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#createHeaders()
	 */
	@Override
	protected Map<String, String> createHeaders() 
	{
		Map<String,String> headers = new HashMap<String, String>();
		headers.put("Cookie", cookie);
		headers.put("User-Agent", userAgent);
		return headers;
	}
	
	/*
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#connect()
	 */
	@Override
	public void connect() throws IOException 
	{
		 // Only opens the connection; the request is not sent until getCfg, so connect never reads
		 // the "/cs" headers.
		 createConnection(req);
	}

	/*
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#sendData(byte[], int, int)
	 */
	@Override
	public void sendData(byte[] data, int offset, int size)
			throws IOException
	{
		 // This connection carries no tunnel data; any attempt to stream through it fails.
		 throw new IOException();
	}

	/*
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#receiveData(byte[], int, int)
	 */
	@Override
	public int receiveData(byte[] data, int offset, int size)
			throws IOException
	{
		throw new IOException();
	}

	/*
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#getTunnelType()
	 */
	@Override
	public String getTunnelType() 
	{
		// No tunnel type applies, so ConnectionStack would add no compression drivers if it were
		// ever used there.
		return null;
	}
	
	/* 
	 * Send a request to fetch configuration from the gateway
	 */
	public void getCfg() throws IOException
	{
		// A timeout of 0 is passed through to the connection; any status other than 200 throws
		// before cancel runs, leaving the connection open.
		sendRequest(req, 0);
		// End the stream
		cancel();								
	}
}
