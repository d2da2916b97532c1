package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.service.ConnectionParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

/** This represent GatewayConnection to resolve and fetch DNS record for given FQDN*/
public class DNSDataConnection extends GatewayConnection {
	private String mCookie;
	private String mUserAgent;
	private HttpHost mHttpHost;
	private String mFqdn;
	private Request mReq;

	/**
	 * The request is built lazily in connect, so getDNS before connect sends nothing because mReq
	 * is null.
	 */
	public DNSDataConnection(ConnectionFactory factory,
			ConnectionParameters connParams, String fqdn) {
		super(factory.getConnection(null, connParams.host, null, false),
				connParams.host);
		mCookie = connParams.cookie;
		mUserAgent = connParams.userAgent;
		mHttpHost = connParams.host;
		mFqdn = fqdn;
	}

	/*
	 * Overriding with the headers needed for DNS connection
	 * 
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#createHeaders()
	 */
	@Override
	protected Map<String, String> createHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", mCookie);
		headers.put("User-Agent", mUserAgent);
		// The FQDN to resolve is sent in both the SERVER and ORGSVR headers.
		headers.put("SERVER", mFqdn);
		headers.put("ORGSVR", mFqdn);
		return headers;
	}

	/*
	 * @see com.pelvaro.vpn.stackdriver.GatewayConnection#connect()
	 */
	@Override
	public void connect() throws IOException {
		mReq = new Request("GET", mHttpHost, null, "/dns", null,
				0, null, createHeaders());
		// Only opens the connection; getDNS sends the request and a non-200 status throws.
		createConnection(mReq);
	}

	/*
	 * Send a request to resolve and fetch DNSrecord
	 */
	public void getDNS() throws IOException {
		sendRequest(mReq, 0);
	}
}
