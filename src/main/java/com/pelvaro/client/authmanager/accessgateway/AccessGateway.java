/*
 * Base class for the gateway editions. createInstance picks a subclass by type code and stores the
 * address and auth data. resolveAddressAndPath then reduces the address to an https origin and
 * keeps the original path as the config path. The protected httpsGet, httpsGet2 and httpsPost
 * helpers build each request URL by appending a path to that stored origin, and they retry when no
 * response code comes back. The static HTML helpers pull a meta-refresh target or an id-matched
 * link out of a response. Subclasses supply authenticate and clearSessionState and share the
 * address, auth mode, auth data and socket factory held here.
 */
package com.pelvaro.client.authmanager.accessgateway;

import android.util.Log;

import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public abstract class AccessGateway {

	public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT_SECONDS = 30;

	protected static final int ResponseTypeUnknown      = 0;
	protected static final int ResponseTypeNewPin       = 1;
	protected static final int ResponseTypeNextTokenCode= 2;

	protected String m_address;
	protected int m_agAuthMode;
	protected AgAuthnData m_authnData;
	protected ArrayList<BasicNameValuePair> m_basicHeaders;
	/**
	 * Filled by resolveAddressAndPath with the path part of the raw address, e.g.
	 * "/path/config.xml"; it stays null until that call.
	 */
	protected String m_userConfigXmlPath;
	protected GatewayUserInputCallbackHandler m_userInputCallback;
	/**
	 * Handed to each HttpHelper request below; setSSLSocketFactory replaces it.
	 */
	protected SSLSocketFactory m_sslSocketFactory;

	public enum AuthenticationTarget {
		GetConfigXml,
		GetCookiesAndUrlRewriteMode,
		GetConfigXmlOrCookiesAndUrlRewriteMode,
	}

	protected AccessGateway() {
	}
	
	/**
	 * Only the combined domain-and-token mode yields the first label; every other value, including
	 * domain-only and unknown modes, yields the second.
	 */
	protected String getAuthModeAsString(){
		String authModeString = null;
		if(m_agAuthMode == AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID){
			authModeString = "Domain + security token";
		} else {
			authModeString = "Security token only";
		}
		return authModeString;
	}

	/**
	 * An unrecognized agType is only logged, and null is returned instead of an exception, so
	 * callers must check the result. Address and auth data are applied only to a created instance,
	 * and no address resolution happens here.
	 */
	public static AccessGateway createInstance(int agType,
			int authMode, AgAuthnData authnData, String address ) throws IllegalArgumentException {
		AccessGateway gateway = null;
		switch (agType) {
		case AccessGatewaySupport.GATEWAY_TYPE_STANDARD:
			gateway = new AgStdEdition();
			break;
		case AccessGatewaySupport.GATEWAY_TYPE_ADVANCED:
			gateway = new AgAdvEdition();
			break;
		case AccessGatewaySupport.GATEWAY_TYPE_ENTERPRISE:
			gateway = new AgEntEdition();
			break;
		default:
			Log.d("AccessGateway.createInstance", "Unknown gateway type");		
			break;
		}
		if (gateway != null) {
			gateway.setAddress(address);
			gateway.setAuthnData(authMode, authnData);			
		}
		return gateway;
	}

	public void setAuthnData(int authMode, AgAuthnData authnData) {		
		m_agAuthMode = authMode;
		m_authnData = authnData;
	}

	public void setAddress(String agAddress) {
		m_address = agAddress;
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return m_sslSocketFactory;
	}

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.m_sslSocketFactory = sslSocketFactory;
	}

	protected HttpsURLConnection httpsGet(String path, ArrayList<BasicNameValuePair> httpHeaders, CookieKeyValuePair[] cookies) throws IOException, MalformedURLException 
	{
		int getCount = 0;
		HttpsURLConnection conn = null;
		String url = path == null ? m_address : m_address + path;
		int responseCode = -1;

		do{
			getCount++;
			conn = HttpHelper.httpsGet(url, m_sslSocketFactory, httpHeaders, cookies);
			responseCode = conn.getResponseCode();
		}while ( (getCount < 3)  && (responseCode == -1) );
		return conn;
	}

	/**
	 * Same three-attempt retry as httpsGet, with additionalHeaders also passed through to the
	 * helper.
	 */
	protected HttpsURLConnection httpsGet2(String path, ArrayList<BasicNameValuePair> httpHeaders, 
			CookieKeyValuePair[] cookies,	String[] additionalHeaders) throws IOException, MalformedURLException
			{
		int getCount = 0;
		HttpsURLConnection conn = null;
		String url = path == null ? m_address : m_address + path;
		int responseCode = -1;

		do{
			getCount++;
			conn = HttpHelper.httpsGet2(url, m_sslSocketFactory, httpHeaders, cookies, additionalHeaders);
			responseCode = conn.getResponseCode();
		}while ((getCount < 3) && (responseCode == -1));

		return conn;
			}

	/**
	 * Same retry as httpsGet, but each attempt sends body again as an
	 * application/x-www-form-urlencoded POST, so a repeated attempt resubmits the form.
	 */
	protected HttpsURLConnection httpsPost(String path, char[] body, ArrayList<BasicNameValuePair> httpHeaders,  CookieKeyValuePair[] cookies) throws IOException, MalformedURLException 
	{
		int postCount = 0;
		HttpsURLConnection conn = null;
		String url = path == null ? m_address : m_address + path;
		int responseCode = -1;

		do{
			postCount++;
			conn =  HttpHelper.httpsPost(url, m_sslSocketFactory, body, "application/x-www-form-urlencoded", httpHeaders, cookies);
			responseCode = conn.getResponseCode();
		}while ((postCount < 3) && (responseCode == -1));

		return conn;
	}

	// retrieves the redirect location in case a "refresh" is found in this response
	protected static String extractRedirectFromHtml(
			HttpURLConnection connection) {
		// Reads the connection's body through the HTML parser and returns the first meta refresh
		// whose content matches the pattern. Refresh tags without a url= part are skipped, and a
		// parse failure or no match yields null.
		try {
			Parser parser = new Parser(connection);
			NodeList list = parser
					.extractAllNodesThatMatch(new NodeClassFilter(
							MetaTag.class));
			int len = list.size();
			for (int i = 0; i < len; i++) {
				Node node = list.elementAt(i);
				MetaTag tag = (MetaTag) node;
				String httpEquiv = tag.getHttpEquiv();
				if (httpEquiv != null
						&& "refresh".equalsIgnoreCase(httpEquiv)) {
					// matched redirect pattern
					// now lets grab everything after 'url='
					String content = tag.getMetaContent();
					// Matches meta content like "0; URL=/next?a=1&amp;b=2", capturing
					// "/next?a=1&amp;b=2", which then becomes "/next?a=1&b=2".
					Pattern pattern = Pattern.compile("\\d+;.*url=(.*)",
							Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(content);
					// Because ".*url=" is greedy, the capture starts after the last "url=" in the
					// content, in any letter case.
					if (matcher.find()) {
						String redirect = matcher.group(1);
						if (redirect != null) {
							redirect = redirect.replace("&amp;", "&");
						}
						return redirect;
					}
				}
			}
		} catch (ParserException parserException) {
			Log.v("extractConfigXmlPathFromHtml", "Parser generated parserexception");
			parserException.printStackTrace();
		}		
		
		return null;
	}

	// retrieves the link within the html page whose id is equal to that
	// passed in
	protected static String extractLinkFromHtml(HttpURLConnection connection,
			String linkId) {
		// linkId must not be null, since equalsIgnoreCase is called on it; links without an id
		// never match. The href of the first link whose id equals linkId, ignoring case, is
		// returned. Otherwise the result is null, including after a parse failure.
		try {
			Parser parser = new Parser(connection);
			NodeList list = parser
					.extractAllNodesThatMatch(new NodeClassFilter(
							LinkTag.class));
			int len = list.size();
			String attributeValue = null;
			for (int i = 0; i < len; i++) {
				Node node = list.elementAt(i);
				LinkTag linkTag = (LinkTag) node;
				attributeValue = linkTag.getAttribute("id");
				if (linkId.equalsIgnoreCase(attributeValue)) {
					return linkTag.extractLink();
				}
			}
		} catch (ParserException parserException) {
			Log.v("extractLinkFromHtml", "caught parser exception");
			parserException.printStackTrace();
		}
		return null;
	}

	private static URL getSecureUrlForAddress(String rawAddress) throws MalformedURLException {
		URL url;
		try {
			// first check to see if the input address already has valid protocol on it
			url = new URL(rawAddress);
			String protocol = url.getProtocol();
			if (!PROTOCOL_HTTPS.equals(protocol))
			{
				String host = url.getHost();
				String file = url.getFile();
				int port = url.getPort();
				url = new URL(PROTOCOL_HTTPS, host, port, file);
			}
		} catch (MalformedURLException mue) {
			// if the address didn't have a valid protocol, then we will
			// assume that the user wants to link to the address using HTTPS and
			// will prepend that protocol to the path
			url = new URL(PROTOCOL_HTTPS + "://" + rawAddress);
		}
		return url;
	}

	private static final String PROTOCOL_HTTPS = "https";

	public void resolveAddressAndPath() throws MalformedURLException {
		URL url = resolveAndUpdateAddress(m_address);
		m_userConfigXmlPath = url.getPath();
	}

	private URL resolveAndUpdateAddress(String rawAddress) throws MalformedURLException {
		URL url = getSecureUrlForAddress(rawAddress);

		// regardless of what was passed in above, we will force the protocol to HTTPS
		m_address = PROTOCOL_HTTPS + "://" + url.getHost();
		int port = url.getPort();
		if (port != -1) {
			if (port < 0 || port > 65535){
				throw new MalformedURLException();
			}
			m_address = m_address + ":" + url.getPort();
		}
		return url;
	}

	public String getAdress() {
		return m_address;
	}

	public abstract AgAuthResult authenticate(HttpClient httpClient,
			SSLSocketFactory socketFactory, AuthenticationTarget stopPoint,
			GatewayUserInputCallbackHandler inputCallback)
			throws DeliveryServicesException;

	public abstract void clearSessionState(AgAuthResult authResult);
}
