/*
 * Holds one process-wide gateway session with the gateway's host, resolved address, URI, session
 * cookie and user agent; each init call replaces it whole. Request handling passes each request's
 * cookie to onCookieExpired. The first cookie that differs from the stored one sets the expired
 * flag and dispatches one session-expiry tunnel event. Later reports are ignored until the flag is
 * cleared or init builds a new session.
 */
package com.pelvaro.mvpn.interception;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.event.SessionEventType;
import com.pelvaro.sdk.appcore.model.TunnelState;
import app.tunnel.TunnelEventData;
import app.tunnel.TunnelEventDispatcher;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/*
 * Keeps track of the gateway session: gateway host, address and URI, the
 * session cookie and the user agent, and reports when the session cookie
 * has expired.
 */
public class GatewaySession {

	private static final String GW_PARAM = "MITMv2-GtwyParams";

	private static final MitmLogger log = MitmLogger.getInstance();

	private String cookie;
	private String ipAddress;
	private String host;
	private String userAgent;
	private boolean expired;
	private URI uri;

	private GatewaySession(URI gatewayUri, String cookies, String userAgent) throws UnknownHostException {

		// Resolves the host through DNS during construction, so init blocks on the lookup. If the
		// lookup throws UnknownHostException, the current instance is left in place.
		setIpAddress(InetAddress.getByName(gatewayUri.getHost()).getHostAddress());
		setHost(gatewayUri.getHost());
		setUri(gatewayUri);
		setCookie(cookies);
		setUserAgent(userAgent);
		setExpired(false);

	}
	private void setUri(URI u) {

		this.uri = u;

	}

	/**
	 * The old instance is discarded with its expired flag, so a new session starts out not
	 * expired.
	 */
	public static synchronized void init(URI gatewayUri, String cookies, String userAgent) throws UnknownHostException {

		instance = new GatewaySession(gatewayUri, cookies, userAgent);

	}
	/**
	 * Returns null until init has succeeded once.
	 */
	public static GatewaySession getInstance() {

		return instance;

	}
	private void setCookie(String cookies) {

		this.cookie = cookies;

	}
	private void setIpAddress(String ipAddressString) {

		this.ipAddress = ipAddressString;

	}

	private void setHost(String gatewayHost) {

		this.host = gatewayHost;

	}


	private void setUserAgent(String userAgent) {

		this.userAgent = userAgent;

	}

	public URI getUri() {

		return uri;

	}
	public synchronized void onCookieExpired(String requestCookie, Context context) {

		if ((isExpired() || !isSessionCookieExpired(requestCookie))) {

			log.warning(GW_PARAM, "Ignore cookie expired, login already in progress = ", String.valueOf(isExpired()));
			return;

		}

		log.debug(GW_PARAM, "Session Expired. Sending message back to handler.", null);
		// The flag is set before dispatching so that a second caller entering this synchronized
		// method sees it and returns early, and only one expiry event goes out.
		this.setExpired(true);

		TunnelState tunnelState = TunnelState.builder()
				.id(System.currentTimeMillis())
				.proxyId(ProxyServer.getSecureBrowsePrefix())
				.proxyPort(ProxyServer.getLocalPort2())
				.mitmSocketListening(ProxyServer.isClosed2())
				.nsgCookieExpired(true)
				.build();

		TunnelEventDispatcher.dispatchEvent2(SessionEventType.SESSION_EXPIRY,
				new TunnelEventData(context, tunnelState, ResponseStatusCode.SESSION_EXPIRED));

	}
	public void setExpired(boolean expired) {

		this.expired = expired;

	}

	/**
	 * A cookie counts as expired only when it is non-empty and differs from the stored one. For
	 * stored "s=1", request "s=2" gives true, while null, empty or "s=1" give false.
	 */
	public boolean isSessionCookieExpired(String newCookie) {

		boolean expired = ( !TextUtils.isEmpty(newCookie) && !cookie.equals(newCookie) );
		log.debug(GW_PARAM, "Is session cookie expired? " + expired, null);
		return expired;

	}

	public boolean isExpired() {

		return this.expired;

	}
	private static GatewaySession instance;
	public String getHost() {

		return this.host;

	}
}
