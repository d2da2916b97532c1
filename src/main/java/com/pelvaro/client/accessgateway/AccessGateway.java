package com.pelvaro.client.accessgateway;

import android.util.Log;

import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.httputilities.HttpHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Base for the gateway editions. An instance holds the address, authentication mode and user data
 * set by createInstance, and the connection helpers below build every request URL by appending a
 * suffix to m_address.
 */
public abstract class AccessGateway {
	/*type of generic answer received for passcode*/
	protected static final int ResponseTypeUnknown = 0;
	protected static final int ResponseTypeNewPin = 1;

	protected static final int ResponseTypeNextTokenCode = 2;
	protected AgAuthnData m_authnData;
	protected String m_address;
	protected int m_agAuthMode;
	protected String m_userConfigXmlPath;
	protected GatewayUserInputCallbackHandler m_userInputCallback;
	protected SSLSocketFactory m_sslSocketFactory;
	
	public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT_SECONDS = 30;
	
	protected AccessGateway() {
		
	}
	
	// public abstract logon method
	public abstract AgAuthResult authenticate(SSLSocketFactory sslSf,
			GatewayUserInputCallbackHandler a_userInputCallback);
	
	// public abstract method to clear session state on gateway appliance
	public abstract void clearSsessionState(AgAuthResult authResult); 
			
	/**
	 * This method is responsible for creating AccessGateway object depending upon the agEditionType,
     * setting the supplied user data, address, and authn mode.
	 * @param agType --access gateway edition type.
	 * @param agAuthMode -- access gateway authentication mechanism to use.
	 * @param ags -- object holding the user data.
	 * @param agAddress -- gateway address
	 * @return -- returns instance of AccessGateway object
	 * @throws IllegalArgumentException
	 */
	public static AccessGateway createInstance(
			int agType,
			int agAuthMode,
			AgAuthnData ags,
			String agAddress)throws IllegalArgumentException{
		
		// Any agType other than the three edition constants leaves this null, so the setAddress
		// call below throws NullPointerException rather than the declared
		// IllegalArgumentException.
		AccessGateway accessGateway = null;

		switch (agType){		
		case AccessGatewaySupport.GATEWAY_TYPE_STANDARD:
			accessGateway = new AgStdEdition();						
			break;
		case AccessGatewaySupport.GATEWAY_TYPE_ADVANCED:
			accessGateway = new AgAdvEdition();						
			break;
		case AccessGatewaySupport.GATEWAY_TYPE_ENTERPRISE: 
			accessGateway = new AgEntEdition();			
			break;
		}
		/* Set the data*/
		accessGateway.setAddress(agAddress);
		accessGateway.setAuthnData(agAuthMode, ags);		
		return accessGateway;
	}

	/**
	 * Sets a user data for the access gateway object
	 * @param agAuthnMode
	 * @param ags
	 */
	public void setAuthnData(int agAuthnMode, AgAuthnData ags) {
		m_agAuthMode = agAuthnMode;
		m_authnData = ags;
	}

	/**
	 * Used to save the access gateway address
	 * @param address
	 */
	public void setAddress(String address) {
		m_address = address;

	}

	protected HttpsURLConnection httpsGet(String urlSuffix,
			CookieKeyValuePair[] cookies) throws IOException,
			MalformedURLException {
		HttpsURLConnection con = null;
		// The suffix is appended without a separator, so it must begin with "/" unless m_address
		// already ends in one. A null suffix requests m_address itself.
		String urlString = (urlSuffix == null) ? m_address : m_address
				+ urlSuffix;
		/* Try up to 3 times while no valid response code (-1) is returned. */
		int responseCode = -1;
		int connAttempts = 0;
		// A connection returns -1 as its response code when the reply is not valid HTTP. Each
		// attempt opens a new connection, so at most three requests are made. If all three give
		// -1, the last connection is returned and the caller must check its code. An IOException
		// is not retried and ends the loop at once.
		do {
			connAttempts++;
			con = HttpHelper.httpsGet(urlString, m_sslSocketFactory, cookies);
			responseCode = con.getResponseCode();
		}
		while (connAttempts < 3 && responseCode == -1);
		return con;
	}

	protected HttpsURLConnection httpsGet2(String urlSuffix,
                                           CookieKeyValuePair[] cookies, String[] additionalHeaders)
			throws IOException, MalformedURLException {
		HttpsURLConnection con = null;
		String urlString = (urlSuffix == null) ? m_address : m_address
				+ urlSuffix;
		/* Try up to 3 times while no valid response code (-1) is returned. */
		int responseCode = -1;
		int connAttempts = 0;
		do {
			connAttempts++;
			con = HttpHelper.httpsGet2(urlString, m_sslSocketFactory, cookies, additionalHeaders);
			responseCode = con.getResponseCode();
		}
		while (connAttempts < 3 && responseCode == -1);
		return con;
	}

	
	protected HttpsURLConnection httpsPost(String urlSuffix, char[] data,
			CookieKeyValuePair[] cookies) throws IOException,
			MalformedURLException {
		HttpsURLConnection con = null;
		String urlString = (urlSuffix == null) ? m_address : m_address
				+ urlSuffix;
		int connAttempts = 0;
		int responseCode = -1;
		do {
			connAttempts++;
			// A POST is retried like a GET, so a server that acted on a request but sent back an
			// invalid reply can receive the same form data up to three times.
			con = HttpHelper.httpsPost(urlString, m_sslSocketFactory, data, "application/x-www-form-urlencoded", cookies);
			responseCode = con.getResponseCode();
		}
		while (connAttempts < 3 && responseCode == -1);
		return con;
	}

	/*
	 * Fills the values of the given cookies from the first "set-cookie"
	 * header entry of the connection.
	 */
	public void getCookies(HttpsURLConnection con,
			CookieKeyValuePair[] cookies) {
		// Only the first header entry whose key matches "set-cookie" in any case is read, because
		// of the break below. Cookies whose names are not in the array keep their previous values.
		Map<String, List<String>> headers = con.getHeaderFields();
		if (null != headers) {
			Set<Map.Entry<String, List<String>>> headerEntries = headers
					.entrySet();
			if (null != headerEntries) {
				for (Map.Entry<String, List<String>> headerEntry : headerEntries) {
					String headerKey = headerEntry.getKey();
					if ("set-cookie".equalsIgnoreCase(headerKey)) {
						List<String> headerData = headerEntry.getValue();
						if (null != headerData) {
							for (String cookie : headerData) {
								// For "NSC_AAAC=abc; path=/" the name is "NSC_AAAC" and the value
								// is "abc". Splitting on every "=" drops anything after a second
								// "=" in the value, and a cookie with nothing after its "=" gives
								// fewer than two tokens and is ignored.
								String tokens[] = cookie.split("=");
								if (tokens.length >= 2) {
									for (CookieKeyValuePair keyValYair : cookies) {
										if (keyValYair.getName()
												.equalsIgnoreCase(tokens[0]))
											keyValYair.setValue(tokens[1]
													.split(";")[0]);
									}
								}
							}
						}
						break;
					}

				}
			}
		}
	} 

	/*
	 * Looks for metatags in the input file and returns the redirect target
	 * extracted from the first matching 'refresh' meta tag, or null if none
	 * is found.
	 */
	protected String extractRedirectFromHtml(HttpURLConnection con) {
		String target = null;
		try {
			Parser parser = new Parser(con);
			NodeList nl = parser
					.extractAllNodesThatMatch(new NodeClassFilter(
							MetaTag.class));
			int count = nl.size();
			for (int index = 0; index < count; index++) {
				Node n = nl.elementAt(index);
				MetaTag mTag = (MetaTag) n;
				String httpEquiv = mTag.getHttpEquiv();
				if ("refresh".equalsIgnoreCase(httpEquiv)) {
					String content = mTag.getMetaContent();
					// The meta content must start with a delay in digits, then ";" and "url=", for
					// example "0; url=/vpn/index.html". The greedy group takes the rest of the
					// string, and the "&amp;" entity is turned back into "&" so the target can be
					// requested.
					Pattern pattern = Pattern.compile(
							"\\d+;.*url=(.*)",
							Pattern.CASE_INSENSITIVE);
					Matcher m = pattern.matcher(content);
					if (m.find())
					{
						target = m.group(1);
						if (target != null)
							target = target.replace("&amp;", "&");
						return target;
					}
				}
			}
		} catch (ParserException e) {
			// A parse failure is logged and yields null, the same result as a page with no refresh
			// tag.
			Log.v("extractConfigXmlPathFromHtml",
					"Parser generated parserexception");
			e.printStackTrace();
		}
		return target;
	}

	
	/**
	 * Returns the link of the first anchor whose id attribute matches idOfTheTag, ignoring case,
	 * or null if there is none or parsing fails. idOfTheTag must not be null.
	 */
	protected String extractLinkFromHtml(HttpURLConnection con,
			String idOfTheTag) {
		String target = null;
		try {
			Parser parser = new Parser(con);
			NodeList nl = parser
					.extractAllNodesThatMatch(new NodeClassFilter(
							LinkTag.class));
			int count = nl.size();
			for (int index = 0; index < count; index++) {
				Node n = nl.elementAt(index);
				LinkTag lTag = (LinkTag) n;
				String id = lTag.getAttribute("id");
				if (idOfTheTag.equalsIgnoreCase(id)) {
					target = lTag.extractLink();
					return target;
				}

			}
		} catch (ParserException e) {
			Log.v("extractLinkFromHtml", "caught parser exception");
			e.printStackTrace();
		}
		return target;
	}
	
	/*
	 * Logs the names of the session cookies sent back by the gateway.
	 */
	public static void dumpCookies(HttpsURLConnection con) {
		Map<String, List<String>> headers = con.getHeaderFields();
		if (null != headers) {
			Set<Map.Entry<String, List<String>>> headerEntries = headers.entrySet();
			if (null != headerEntries) {
				for (Map.Entry<String, List<String>> headerEntry : headerEntries) {
					String headerKey = headerEntry.getKey();
					if ("set-cookie".equalsIgnoreCase(headerKey)) {
						List<String> headerData = headerEntry.getValue();
						if (null != headerData) {
							for (String cookie : headerData) {
								if (cookie == null)
									continue;
								int separator = cookie.indexOf('=');
								// Only the cookie name is logged, so cookie values do not appear
								// in the log.
								String cookieName = (separator >= 0) ? cookie
										.substring(0, separator) : cookie;
								Log.v("cookie", cookieName);
							}
						}
					}
				}
			}
		}
	}

	private URL getSecureUrlForAddress(String address)
			throws MalformedURLException {
		URL url = null;
		try {
			url = new URL(address);
			String protocol = url.getProtocol();
			// An address given with another scheme keeps its host, port and path but is switched
			// to https.
			if (!"https".equals(protocol)) {
				String host = url.getHost();
				String path = url.getFile();
				int port = url.getPort();
				url = new URL("https", host, port, path);
			}
		} catch (MalformedURLException e) {
			url = new URL("https://" + address);
		}
		return url;
	}

	/**
	 * Sets the members by verifying the access gateway address
	 * @throws MalformedURLException
	 */
	public void resolveAddressAndPath() throws MalformedURLException {
		/* Checking access gateway address format */
		URL url = getSecureUrlForAddress(m_address);
		m_address = "https://" + url.getHost();
		int port = url.getPort();
		if (-1 != port) {
			if (port < 0 || port > 65535)
				throw new MalformedURLException();
			m_address = m_address + ":" + url.getPort();
		}
		m_address = m_address + url.getPath();
		m_userConfigXmlPath = url.getPath();
	}
}
