/*
 * Requests a primary token from a token service, optionally through an access gateway, and turns
 * the HTTP reply into an AGAuthenticationResult. SetTokenRequestParameters must run first: it
 * validates and stores the client, URLs, lifetime, gateway info and device ID that Authenticate
 * reads. Authenticate rewrites the service URL through the gateway when one is in use, sends the
 * request via TokenRequestClient, and dispatches on the status code. A 200 with the expected
 * content type yields a parsed token, a 403 yields a non-throwing result marked Unknown, and any
 * other status throws DeliveryServicesException.
 */
package com.pelvaro.client.authmanager.storefront;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

/**
 * Implements AG Authentication
 */
class AGAuthenticator
{
	private static final String TAG = "AGAuthenticator";
	private HttpClient m_httpClient;
	private AGAuthenticationInfo m_agAuthInfo;
	/**
	 * Kept untranslated; Authenticate rewrites only a local copy when a gateway is in use.
	 */
	private String m_serviceURL;
	private String m_tokenForServiceID;
	private String m_tokenForServiceURL;
	/**
	 * Passed through to the token request as text; it is only checked for emptiness here, never
	 * parsed.
	 */
	private String m_requestedTokenLifetime;
	private String m_deviceId ;

	/**
	 * A null or empty argument throws IllegalArgumentException naming that argument; deviceId
	 * alone is unchecked and may be null. Calling Authenticate before this fails with a
	 * NullPointerException on m_agAuthInfo.
	 */
	public void SetTokenRequestParameters(HttpClient httpClient, String serviceURL, String tokenForServiceID, 
			String tokenForServiceURL, String requestedTokenLifetime, AGAuthenticationInfo agInfo, String deviceId) 
	{
		if (httpClient == null)
		{
			throw new IllegalArgumentException("httpClient");
		}
		if (agInfo == null)
		{
			throw new IllegalArgumentException("agInfo");
		}
		if (TextUtils.isEmpty(serviceURL))
		{
			throw new IllegalArgumentException("serviceURL");
		}
		if (TextUtils.isEmpty(tokenForServiceID))
		{
			throw new IllegalArgumentException("tokenForServiceID");
		}
		if (TextUtils.isEmpty(tokenForServiceURL))
		{
			throw new IllegalArgumentException("tokenForServiceURL");
		}
		if (TextUtils.isEmpty(requestedTokenLifetime))
		{
			throw new IllegalArgumentException("requestedTokenLifetime");
		}
		m_serviceURL = serviceURL;
		m_tokenForServiceID = tokenForServiceID;
		m_tokenForServiceURL = tokenForServiceURL;
		m_requestedTokenLifetime = requestedTokenLifetime;
		m_httpClient = httpClient;
		m_agAuthInfo = agInfo;
		m_deviceId	 = deviceId;		
	}

	/**
	 * Authenticate with an access gateway Session, if present.
	 * 
	 * @return returns the result of the authentication operation
	 * @throws SSLException
	 * @throws IllegalStateException
	 * @throws ClientProtocolException
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws XPathExpressionException
	 * @throws SAXException
	 * @throws DeliveryServicesException
	 */
	public AGAuthenticationResult Authenticate() throws SSLException, IllegalStateException,
	ClientProtocolException, TransformerException, ParserConfigurationException,
	IOException, XPathExpressionException, SAXException, DeliveryServicesException
	{
		AGAuthenticationResult result = new AGAuthenticationResult();
		String[] contentTypesAccepted = { "application/vnd.citrix.requesttokenresponse+xml" };


		Log.d(TAG, "Sending token request");

		String serviceUrl = m_serviceURL;
		// With a gateway, the URL is mapped through its rewriter; a malformed m_serviceURL throws
		// MalformedURLException, which is an IOException.
		if (m_agAuthInfo.bUsingAG)
		{
			serviceUrl = m_agAuthInfo.urlRewriter.translateUrl(new URL(m_serviceURL)).toExternalForm();
		}

		// Only the requesttokenresponse XML type is listed as acceptable, and the extra headers
		// are built from the gateway info and device ID.
		HttpResponse response = TokenRequestClient.SendTokenRequest(m_httpClient,
				serviceUrl,
				m_tokenForServiceID,
				m_tokenForServiceURL, m_requestedTokenLifetime, null, null, 
				null,
				contentTypesAccepted,
				StoreFrontUtilities.getHeaders(m_agAuthInfo,m_deviceId));
		// A missing response is treated as a protocol failure rather than returned as a result.
		if (response == null)
		{
			Log.e(TAG, "Received null response to token request");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusUnexpectedResponseToTokenRequest);
		}

		HttpEntity entity = response.getEntity();

		int statusCode = response.getStatusLine().getStatusCode();
		switch (statusCode)
		{
			// got primary token
		case HttpStatus.SC_OK:
		{
			Header contentType = response.getFirstHeader("Content-Type");

			if (contentType == null)
			{
				Log.e(TAG, "Received no Content-Type header");
				// The body is consumed before throwing so the connection is released.
				entity.consumeContent();
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
			}

			String contentTypeEncoding = contentType.getValue();
			// Matching by prefix lets parameters through, e.g.
			// "application/vnd.citrix.requesttokenresponse+xml; charset=utf-8" passes while
			// "text/html" throws.
			if (!contentTypeEncoding.startsWith("application/vnd.citrix.requesttokenresponse+xml"))
			{
				Log.e(TAG, "Received invalid Content-Type of " + contentTypeEncoding);
				entity.consumeContent();
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
			}

			Log.d(TAG, "Received token via AG authentication");
			// The response is presumably a requesttokenresponse - try to process it
			RequestTokenResponse rtResponse = TokenRequestClient.ProcessRequestToken(entity);
			result.ProtocolState = AGAuthState.TokenReceived;
			result.PrimaryToken = rtResponse;
			break;
		}

		// A 403 is reported in the result instead of thrown, leaving PrimaryToken null.
		case HttpStatus.SC_FORBIDDEN:
		{
			Log.e(TAG, "Received 403 response");
			entity.consumeContent();
			result.result = AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse;
			result.ProtocolState = AGAuthState.Unknown;
			break;
		}

		// Any other status, e.g. 401 or 500, aborts with StatusErrorUnexpectedTokenResponse.
		default:
		{
			Log.e(TAG, "Received invalid HTTP response of " + statusCode);
			entity.consumeContent();
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
		}
		}

		// Releases the entity on both non-throwing paths before the result is returned.
		entity.consumeContent();
		return result;
	}

	/**
	 * Gets the value of service url
	 * 
	 * @return returns the value of service url
	 */
	public String getServiceURL() 
	{
		return m_serviceURL;
	}

	/**
	 * Gets the value of token for service id
	 * 
	 * @return returns the value of token for service id
	 */
	public String getTokenForServiceID() 
	{
		return m_tokenForServiceID;
	}

	/**
	 * Gets the value of token for service url
	 * 
	 * @return returns the value of token for service url
	 */
	public String getTokenForServiceURL() 
	{
		return m_tokenForServiceURL;
	}

	/**
	 * Gets the value of requested token lifetime
	 * 
	 * @return returns the value of requested token lifetime
	 */
	public String getRequestedTokenLifetime() 
	{
		// Like the other getters, this returns null until SetTokenRequestParameters has stored a
		// value.
		return m_requestedTokenLifetime;
	}
}
