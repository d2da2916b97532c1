package com.pelvaro.client.deliveryservices.accountservices;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/** Utility class for determining if the specified URL is an Account Service */
public class AccountServicesUtility {


	/* AG Specific */
	public static final String X_Citrix_Session_Expired_HEADER 			= "X-Citrix-Session-Expired";
	/**
	 * Name of the gateway cookie whose value tells which login type the gateway uses.
	 */
	public static final String PWCOUNT_COOKIE 							= "pwcount";
	/**
	 * Cookie values that getAGServiceAuthType maps to auth id 1 and 3.
	 */
	public static final String DomainOnlyOrSecurityTokenOnlyAuthentication 		= "0";
    public static final String DomainAndSecurityTokenAuthentication 		= "2";

    /**
     * Compiled once and reused for every Set-Cookie header parsed.
     */
    private static final Pattern EqualsSplitter = Pattern.compile("=");
    private static final Pattern SemicolonSplitter = Pattern.compile(";");
	/**
	 * Perform a check to see if the server is an AG account service
	 * @deprecated
	 * */
	@Deprecated
	public static boolean isAGAccountService( HttpClient client, URL hostAddress )
			throws ClientProtocolException, IOException {

		boolean isAGAccountService = false;

		HttpGet request = null;
		// Only protocol, host and port of the given address are kept; its path is replaced.
		URL discoveryUrl = new URL(
				hostAddress.getProtocol(),
				hostAddress.getHost(),
				hostAddress.getPort(),
				"/AGServices/discover" );

		request = getHttpGetRequest(discoveryUrl);
		HttpResponse response = client.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		switch (statusCode) {
		case HttpStatus.SC_FORBIDDEN:

			// For Citrix Access Gateway, an HTTP 403 response with the
			// X-Citrix-Session-Expired header value set to "true"
			// indicates that this is an account service address
			Log.d("isAGAccountService", "Received HTTP 403 response. This might be an AG Account Service address");
			Header x_CitrixSessionHeader = response.getFirstHeader(X_Citrix_Session_Expired_HEADER);
			String x_citrixSessionHeaderValue = x_CitrixSessionHeader != null ? x_CitrixSessionHeader.getValue() : null;
			// A 403 counts only with the header set to "true" in any case; a missing header gives
			// null, which fails the comparison.
			if ("true".equalsIgnoreCase(x_citrixSessionHeaderValue)) {
				Log.d("isAGAccountService", "This is an AG Account Service address");
				isAGAccountService = true;
			}
			break;

		default:
			Log.e("isAGAccountService", "Received unexpected HTTP " + statusCode + " response");
			break;
		}

		// Consume the response body, without which socket will not be closed.
		// If this is not done, Receiver will have a resource leak
		if (entity != null) {
			entity.consumeContent();
		}

		return isAGAccountService;
	}


	public static boolean isSFAccountService(HttpClient client, URL hostAddress) throws ClientProtocolException, IOException, DeliveryServicesException, URISyntaxException {

		boolean isSFAccountService = false;
		HttpGet request = null;
	    HttpResponse response = null;
	    HttpEntity entity = null;

		// Use the default accounts path when no path is given
		if (TextUtils.isEmpty(hostAddress.getPath())) {
			// A given path is used as is; only an empty one is replaced by the default accounts
			// path.
			hostAddress = new URL(hostAddress.getProtocol(), hostAddress.getHost(), hostAddress.getPort(), "/Citrix/Roaming/accounts");
		}

		request = getHttpGetRequest(hostAddress);
		response = client.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		entity = response.getEntity();

		switch (statusCode) {
		case HttpStatus.SC_UNAUTHORIZED:

			// For StoreFront, an HTTP 401 response
			// indicates that this is a StoreFront account service address.
			Log.d("isSFAccountService", "Received HTTP 401 response. This might be an StoreFront Account Service address");
			// The challenge is parsed before the result is set, so a parse exception leaves this
			// method without returning true.
			CitrixAuthChallenge.Parse(response, new URI(hostAddress.toExternalForm()));
			isSFAccountService = true;

			break;

		case HttpStatus.SC_OK:

			// An HTTP 200 response whose body contains an <address> element
			// indicates that this is a StoreFront account service address.
			Log.d("isSFAccountService", "Receiver HTTP 200 response.  This might be a StoreFront Account Service address");
			InputStream is = null;
			try {
				is = entity.getContent();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = br.readLine();
					while (line != null) {
						sb.append(line);
						line = br.readLine();
					}
					String responseText = sb.toString();
					// The match ignores case, and lines are joined with no separator, so the tag
					// must not be split across lines.
					if (responseText.toLowerCase().contains("<address>")) {
						isSFAccountService = true;
						}
					} catch (UnsupportedEncodingException unsupE) {
						Log.e("isSFAccountService", "Unusual Android system; does not support UTF-8 character encoding");
						unsupE.printStackTrace();
						isSFAccountService = false;
					} catch (IOException ioE) {
						Log.e("isSFAccountService", "IOException [" + ioE.getMessage() + "] in readLine() on response for \"" + hostAddress + "\"");
						ioE.printStackTrace();
						isSFAccountService = false;
					} finally {
						if (br != null) {
							// Closing here also closes the content stream under it; the outer
							// finally closes it as well.
							br.close();
						}
				}
			} catch (IOException ioE) {
				Log.e("isSFAccountService", "IOException [" + ioE.getMessage() + "] in getContent() on response for \"" + hostAddress + "\"");
				ioE.printStackTrace();
				isSFAccountService = false;
			} catch (IllegalArgumentException ilaE) {
				Log.e("isSFAccountService", "Attempting to repeat getContent() on response for \"" + hostAddress + "\"");
				ilaE.printStackTrace();
				isSFAccountService = false;
			} finally {
				if (is != null) {
					is.close();
				}
			}
			break;

		default:

			Log.e("isSFAccountService", "Received unexpected HTTP " + statusCode + " response");
			break;
		}

		// Consume the response body, without which socket will not be closed.
		// If this is not done, Receiver will have a resource leak
		if (entity != null) {
			entity.consumeContent();
		}

		return (isSFAccountService);
	}

	private static HttpGet getHttpGetRequest(URL address) {
		HttpGet request = new HttpGet(URI.create(address.toExternalForm()));
		return request;
	}

	// Checks if Account Services supports Domain Only or Domain and Security Token.
	@Deprecated
	public static int getAGServiceAuthType(HttpClient httpClient, URL authDetectionUrl)
			throws MalformedURLException, UnknownServiceException, IOException {

		// Stays -1 when the request fails or the cookie is absent, meaning single auth.
		int authId = -1;

		// If this request fails, then we assume that the server is using single
		// auth
		HttpGet request = getHttpGetRequest(new URL(authDetectionUrl.getProtocol(), authDetectionUrl.getHost(), authDetectionUrl.getPort(), "/vpn/index.html"));
		HttpResponse response = httpClient.execute(request);
		HttpEntity entity = response.getEntity();
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {

			// If there is a value in pwcount, then we have a dual auth server,
			// if not then assume single auth
			CookieKeyValuePair targetCookie = new CookieKeyValuePair(PWCOUNT_COOKIE);
			getCookie(response.getAllHeaders(), targetCookie);
			String fieldCount = targetCookie.getValue();
			if (fieldCount != null) {
				fieldCount = fieldCount.trim();
				if (DomainOnlyOrSecurityTokenOnlyAuthentication.equals(fieldCount)) {
					Log.d("getAGServiceAuthType", "Domain only authentication is in use on this gateway");
					authId = 1;
				} else if (DomainAndSecurityTokenAuthentication.equals(fieldCount)) {
					Log.d("getAGServiceAuthType", "Dual authentication is in use on this gateway");
					authId = 3;
				} else {
					// If we reach here, this means we don't understand what
					// auth we're using. Consume the entity and fail
					entity.consumeContent();
					throw new UnknownServiceException("Invalid auth type found");
				}
			}
		} else {
			Log.e("getAGServiceAuthType", "Request to " + request.getURI() + " returned status code " + statusCode + " defaulting to single auth");
		}

		// Consume the response body, without which socket will not be closed
		// resulting in a resource leak
		if (entity != null) {
			entity.consumeContent();
		}

		return authId;
	}


	/** Parse the response header to find the indicated cookie */
	private static void getCookie(Header[] headerFields, CookieKeyValuePair targetCookie) {
		if (headerFields != null) {
			int headerCount = headerFields.length;
			Header header = null;
			// case insensitive
			final String SET_COOKIE_KEY = "Set-Cookie";
			String key = null;
			for (int i = 0; i < headerCount; i++) {
				header = headerFields[i];
				key = header.getName();
				if (SET_COOKIE_KEY.equalsIgnoreCase(key)) {
					String setCookieValue = header.getValue();
					if (setCookieValue != null) {
						// cookie consists of "name", "=" and "value;attribute1;attribute2..."
						String[] cookieKeyValue = EqualsSplitter.split(setCookieValue);
						if (cookieKeyValue.length >= 2) {
							// case insensitive
							if (targetCookie.getName().equalsIgnoreCase(cookieKeyValue[0])) {
								// Limit 2 keeps only the value before the first ";", so "2;
								// path=/" gives "2".
								String[] cookieValue = SemicolonSplitter.split(cookieKeyValue[1], 2);
								targetCookie.setValue(cookieValue[0]);
								targetCookie.setSetCookieHeaderString(setCookieValue);
								// Only the first matching Set-Cookie header is used.
								break;
							}
						}
					}
				}
			}
		}
	}
}
