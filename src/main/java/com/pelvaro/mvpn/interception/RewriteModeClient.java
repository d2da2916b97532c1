/*
 * Fetches the gateway's rewrite-mode response with two requests. The first goes to a translated
 * URL, taken from the constructor or the MamSdk bundle, with redirects off, and must answer 302.
 * That 302 stores the URL, the collected cookies and the user agent through GatewaySession.init.
 * The second goes to the gateway root built from that session, carries the tunnel configuration's
 * cookie and user agent, and its body is returned. Each request pins its host on the
 * client-certificate key managers. An SSLException can trigger one retry after a new certificate
 * is fetched.
 */
package com.pelvaro.mvpn.interception;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

import app.mitm.MitmKeyManager;
import app.mitm.SslExceptionUtils;
import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import app.tunnel2.ClientCertSocketFactory;
import app.tunnel2.LazySslSocketFactory;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ListIterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

public class RewriteModeClient {

	private static final String GW_RW_MODE = "MITMv2-GwyRwMode";
	private static final String CORE_MVPN_PKG_NAME = "com.pelvaro.work";
	private static final String DEFAULT_APP_VERSION = "8.5.0";
	private static final String USER_AGENT_HEADER = "user-agent";
	private static final String HTTPS = "https://";
	private static final String CLIENT_TYPE = "CitrixReceiver/";
	private static final String OS_SNIPPET = " Android/";
	private static final String AG_SERVICES_PATH = "/AGServices/rewriteMode";
	private static final String MAMSDK_TRANSLATED_URL_KEY = "translatedurl";
	private static final String MAMSDK_USER_AGENT_KEY = "User-Agent";

	private String rewriteUrl;
	private static final MitmLogger log = MitmLogger.getInstance();

	private final TunnelConfiguration tunnelConfiguration;
	private final CookieManager cookieManager;
	private String userAgent;
	private final Context context;
	private final ClientCertSocketFactory keyManagerProvider;

	public RewriteModeClient(final String rewriteUrl, final String userAgent, final Context ctx, 
			final TunnelConfiguration tc, ClientCertSocketFactory keyManagerProvider) {

		this.rewriteUrl = rewriteUrl;
		this.context = ctx;
		this.userAgent = userAgent;
		this.tunnelConfiguration = tc;
		this.cookieManager = new CookieManager();
		// Installing this manager as the process-wide default cookie handler makes
		// HttpURLConnection store response cookies here, including those from the 302. getCookies2
		// reads them back. A later instance replaces it as the default.
		CookieHandler.setDefault(cookieManager);
		this.keyManagerProvider = keyManagerProvider;

	}

	/**
	 * Determines app version using the package manager.
	 * 
	 * @return
	 */
	private String getAppVersion() {
		String retVal = null;
		try {
			retVal = context.getPackageManager().getPackageInfo(
					CORE_MVPN_PKG_NAME, 0).versionName;

		} catch (PackageManager.NameNotFoundException nnfe) {
			log.error(GW_RW_MODE, "Package not found: " + nnfe.getMessage(),
					null);
			// Used when the core package is not installed, so the user agent still carries a
			// version.
			retVal = DEFAULT_APP_VERSION;

		}

		return retVal;

	}

	/**
	 * Builds the cookie header value from the cookies stored in the cookie
	 * manager.
	 * 
	 * @return formatted cookie.
	 */
	public String getCookies2() {		
		StringBuilder retStrBldr = new StringBuilder();
		ListIterator<HttpCookie> it = cookieManager.getCookieStore().getCookies().listIterator();
		while(it.hasNext()) {	
			HttpCookie temp = it.next();
			// Cookies A=1 and B=2 give "A=1;B=2;". An empty store gives an empty string.
			retStrBldr.append(temp.getName()).append("=").append(temp.getValue()).append(";");
		}
		
		log.info(GW_RW_MODE, "Appended cookie: ", "<redacted>");
		return retStrBldr.toString();
		
	}
		
	public String retryWithNewCert(String retValue, SSLException sslException) {

		// Retries only when the client-certificate handler reports success and the exception
		// carries no error-marker cause. Otherwise the caller's retValue is returned unchanged.
		if (!(SslExceptionUtils.handleClientCertException(context, true, sslException))
				|| SslExceptionUtils.hasErrorMarkerCause(sslException)) {

			log.info(GW_RW_MODE, "Not a client cert exception or failed to fetch certificate from SecureHub", null);		

		} else {

			try {

				log.info(GW_RW_MODE, "Retrying request to Citrix Gateway with a new cert", null);
				URL url = new URL(rewriteUrl);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				// Runs the full two-step rewrite again on the stored rewriteUrl. An IOException
				// here is logged and retValue is returned.
				retValue = followRewrite(urlConnection);

			} catch (IOException e) {

				log.error(GW_RW_MODE, "Retry request to Citrix Gateway failed: ", e.getMessage());
			}

		}

		return retValue;
	}

	/**
	 * Reads the response from the connection it also verifies if the redirection
	 * has been successful
	 * 
	 * @param connection the HttpURLConnection where the request was made
	 * @throws IOException 
	 */
	public String readResponse(HttpsURLConnection connection, boolean testRedirect) throws IOException {

		String response = null;
		String hostname = connection.getURL().getHost();

		// Pins this host on the key managers so that client-certificate selection matches the
		// host. The finally block clears it again.
		setHostOnKeyManagers(hostname);

		try {
			TrustManager[] trustManagers =
					ClientCertSocketFactory.getInstance(this.context, tunnelConfiguration).getTrustManagers();

			// Key managers come from the injected provider and trust managers from the
			// tunnel-configured factory. A TunnelException from either is rethrown as an
			// IOException.
			connection.setSSLSocketFactory(
					LazySslSocketFactory.getInstance(keyManagerProvider.getKeyManagers(), trustManagers));			

		} catch (TunnelException e) {			

			log.error(GW_RW_MODE, "Failed to set socket factory for connection: " + e.getMessage(), null);
			throw new IOException(e.getMessage());

		} 

		try {
			// This call performs the request. Because redirects are off in followRewrite, a 302
			// shows up here instead of being followed.
			int statusCode = connection.getResponseCode();

			log.info(GW_RW_MODE, "Handling response code: " + statusCode + ", from: ",
					connection.getURL().getHost());

			switch (statusCode) {

				case 200:
					response = StreamUtils.readAll(connection.getInputStream());
					break;

				case 302:
					if (testRedirect) {
						log.info(GW_RW_MODE, "Updating connection...", null);
						// Only the first, redirect-testing request updates the gateway session. A
						// 302 on the second request is just logged.
						updateGatewaySession(connection);
					}

					break;

				case 403:
					if (testRedirect) {
						log.debug(GW_RW_MODE, "Trying connection one more time in case of an unexpected timeout", null);
					}
					break;					

				case 401: 
					log.info(GW_RW_MODE, "Session timeout on server", null);
					break;					

				case 480:
					log.error(GW_RW_MODE, "This logon atempt exceeds the maximum number of allowed users.", null);
					break;					

				default:

					String strErrorMsg = "Server returned " + statusCode;
					log.info(GW_RW_MODE, strErrorMsg, null);
			}

			// Any status other than 302 on the first request aborts followRewrite with an
			// IOException, so the second request is never made.
			if (testRedirect
					&& statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
				throw new IOException(
						"MITMv2-GwyRwModeTranslated Url didn't redirect with 302response returned: "
								+ statusCode);
			}

		} catch (URISyntaxException e) {
			// A bad URI from the session update is logged and not rethrown. The 302 check has
			// already passed, so followRewrite goes on with the previous session.
			log.error(GW_RW_MODE,
					"Failed to generate URI from connection's URL: ",
					e.getMessage());
		} finally {
			// Runs after both success and failure, so the pinned host never outlives the request.
			clearKeyManagerHosts();
			connection.getInputStream().close();
			connection.disconnect();
		}

		log.info(GW_RW_MODE, "Reponse = ", response);

		return response;
	}

	public void setHostOnKeyManagers(String hostname) {

		KeyManager[] keyManagers = keyManagerProvider.getKeyManagers();
		if (keyManagers != null) {

			for (KeyManager manager : keyManagers) {
				if (manager instanceof MitmKeyManager) {
					((MitmKeyManager) manager).setServerName(hostname);
				}
			}

		}    

	}

	public void addRequestHeaders(HttpsURLConnection connection) {

		connection.addRequestProperty("cookie",
				tunnelConfiguration.getCookie());
		connection.addRequestProperty("user-agent",
				tunnelConfiguration.getUserAgent());

	}

	/**
	 * makes a HTTP request to the translated URL and it then makes a
	 * request to the rewrite URL of the gateway session meanwhile it sets
	 * the cookies and redirects the connection
	 * 
	 * @return the response of the gateway
	 */
	public String fetchRewriteResponse() {

		// Tags socket traffic from this thread with the thread id so that traffic statistics
		// attribute it.
		TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

		// If either the URL or the user agent is missing, both are reloaded from the SDK bundle.
		if (rewriteUrl == null || rewriteUrl.isEmpty()
				|| userAgent == null || userAgent.isEmpty()) {

			// Retrieve URL from MDX SDK
			loadRewriteUrl();

		} 

		if (!TextUtils.isEmpty(rewriteUrl)) {

			try {
				URL url = new URL(rewriteUrl);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

				// Preserve the user-agent.
				urlConnection.setRequestProperty(USER_AGENT_HEADER, (userAgent == null || userAgent
						.isEmpty()) ? getUserAgent() : userAgent);

				return followRewrite(urlConnection);
			} catch (MalformedURLException e) {
				log.error(GW_RW_MODE,
						"Request to Citrix Gateway failed with exception: ",
						e.getMessage());
			} catch (SSLException sslException) {
				// SSL failures go through the certificate retry. Malformed URLs and any other
				// exception return null.
				return retryWithNewCert(null, sslException);
			} catch (Exception e) {

				log.error(GW_RW_MODE, "Unknown exception caught: ", e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Follows the redirection of a Translated URL from NSG
	 * 
	 * @param urlConnection
	 *            a HttpURLConnection with the translated URL response
	 * @return The response read from the rewrite URL
	 * @throws IOException 
	 */
	public String followRewrite(HttpsURLConnection urlConnection) throws IOException {

		// Turning off redirects keeps the 302 visible to readResponse, which is where the session
		// is captured.
		urlConnection.setInstanceFollowRedirects(false);
		readResponse(urlConnection, true);

		// Reconnect with redirected location url.
		String rewriteUrl = buildRewriteUrl();

		urlConnection = (HttpsURLConnection) new URL(rewriteUrl).openConnection();
		addRequestHeaders(urlConnection);

		return readResponse(urlConnection, false);
	}

	public String buildRewriteUrl() {

		String rewriteUrl = null;
		GatewaySession session = GatewaySession.getInstance();

		if (session != null && session.getUri() != null) {

			rewriteUrl = HTTPS + session.getUri().getHost();
			int gatewayPort = session.getUri().getPort();

			if (gatewayPort > 0) {
				rewriteUrl += ":" + gatewayPort;
			}
		}

		log.info(GW_RW_MODE, "Rewrite URL is: ", rewriteUrl);

		return rewriteUrl;
	}

	/**
	 * Update session data for referencing the gateway.
	 * 
	 * @param connection HttpUrlConnection used to redirect the request to the new Tunnel UrL.
	 * 
	 * @throws URISyntaxException
	 * @throws UnknownHostException
	 */
	public void updateGatewaySession(HttpsURLConnection connection) throws URISyntaxException, UnknownHostException {

		// Redirects are off, so getURL is still the translated URL that was requested and not the
		// Location target.
		GatewaySession.init(connection.getURL().toURI(), getCookies2(), connection.getRequestProperty(USER_AGENT_HEADER));

	}

	/**
	 * Returns generic user-agent used for nsg request.
	 * 
	 * @return generic user agent
	 */
	public String getUserAgent() {

		// With version 8.5.0 this gives the client prefix, then "8.5.0 Android/", the OS release,
		// a space and the build display string.
		return CLIENT_TYPE + getAppVersion() + OS_SNIPPET + Build.VERSION.RELEASE
				+ " " + Build.DISPLAY;

	}

	/**
	 * Load the RewriteUrl and user agent for the AGServices/rewriteMode
	 * endpoint from the MamSdk translated URL.
	 */
	public void loadRewriteUrl() {

		// Retrieve URL from MDX SDK
		BaseBundle translatedUrlBundle = MamSdk.getInstance(
				context, null).getTranslatedUrl(context,
						AG_SERVICES_PATH, false, true);

		if (translatedUrlBundle != null) {

			// When a bundle is present, both fields are overwritten, even if a key is absent. A
			// null bundle leaves them as they were.
			rewriteUrl = translatedUrlBundle
					.getString(MAMSDK_TRANSLATED_URL_KEY);
			userAgent = translatedUrlBundle.getString(MAMSDK_USER_AGENT_KEY);

		}

	}

	/**
	 * Clears the server name set on the key managers.
	 **/
	public void clearKeyManagerHosts() {

		// Undoes setHostOnKeyManagers by resetting the server name on each MitmKeyManager.
		KeyManager[] keyManagers = keyManagerProvider.getKeyManagers();

		if (keyManagers != null) {

			for (KeyManager manager : keyManagers) {
				if (manager instanceof MitmKeyManager) {
					((MitmKeyManager) manager).setServerName(null);
				}
			}

		}

	}

}
