/*
 * Requests a token from a configured token service over HTTP and turns the reply into either a
 * RequestTokenResponse or a DeliveryServicesException. Initialise stores the client, the service
 * URL, the gateway info and the device id, and it must run before RequestToken, which reads all
 * four. RequestToken rewrites the URL through the gateway when one is in use and posts the request
 * with TokenRequestClient. It then branches on the HTTP status and the Content-Type, and it
 * consumes the response entity before each return or throw that follows the response.
 */
package com.pelvaro.client.authmanager.storefront;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.deliveryservices.security.messages.RequestToken;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

class TokenManager {
	private HttpClient m_httpClient = null;
	private String TokenServiceUrl;
	private AGAuthenticationInfo m_agAuthInfo = null;
	private String m_deviceId;

	/*
	 * Stores the HTTP client, token service URL, gateway info and device id
	 * used by RequestToken.
	 */
	public void Initialise(final HttpClient httpClient,
			final String tokenServiceUrl, final AGAuthenticationInfo agInfo, String deviceId) {
		if (httpClient == null) {
			throw new IllegalArgumentException("httpClient");
		}

		if (agInfo == null) {
			throw new IllegalArgumentException("agInfo");
		}

		// A null or empty URL is refused here, so RequestToken can treat an empty TokenServiceUrl
		// as the sign that Initialise never ran.
		if (TextUtils.isEmpty(tokenServiceUrl)) {
			throw new IllegalArgumentException("tokenServiceUrl");
		}

		this.TokenServiceUrl = tokenServiceUrl;
		this.m_httpClient = httpClient;
		this.m_agAuthInfo = agInfo;
		// deviceId is not checked and may be null or empty.
		this.m_deviceId = deviceId;
	}

	public RequestTokenResponse RequestToken(final RequestToken requestToken,
			final String primaryToken) throws SSLException,
			IllegalStateException, ClientProtocolException,
			TransformerException, ParserConfigurationException, IOException,
			XPathExpressionException, SAXException, DeliveryServicesException {

		if (requestToken == null) {
			throw new IllegalArgumentException("requestToken");
		}

		if (TextUtils.isEmpty(primaryToken)) {
			throw new IllegalArgumentException("primaryToken");
		}

		// Before Initialise, TokenServiceUrl is null and this throws IllegalStateException, which
		// also keeps the null m_agAuthInfo from being dereferenced just below.
		if (TextUtils.isEmpty(this.TokenServiceUrl)) {
			throw new IllegalStateException("Not Initialzed");

		}

		String url = TokenServiceUrl;
		// Behind a gateway, the configured service URL goes through the gateway's rewriter, and
		// the request is sent to the translated address.
		if (m_agAuthInfo.bUsingAG) {
			URL translatedUrl = m_agAuthInfo.urlRewriter
					.translateUrl(new URL(url));
			url = translatedUrl.toExternalForm();
		}

		HttpResponse response = TokenRequestClient
				.SendTokenRequest(m_httpClient, url, requestToken, primaryToken,
						null, null, null,
						StoreFrontUtilities.getHeaders(m_agAuthInfo,
								this.m_deviceId));

		HttpEntity entity = response.getEntity();
		int responseCode = response.getStatusLine().getStatusCode();
		Header header;

		if (200 == responseCode) {
			header = response.getFirstHeader("Content-Type");
			if (header == null) {
				Log.e("RequestToken", "Failed to get Content-Type header");
				// Consuming the entity before throwing releases the underlying connection so the
				// client can reuse it.
				entity.consumeContent();
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
			}

			String contentType = header.getValue();
			// startsWith is used instead of equals so that parameters such as a trailing charset
			// may follow the media type.
			if (contentType
					.startsWith("application/vnd.citrix.requesttokenresponse+xml")) {
				RequestTokenResponse tokenResponse = TokenRequestClient
						.ProcessRequestToken(entity);
				// The entity is consumed only after parsing, because ProcessRequestToken reads
				// from its content stream.
				entity.consumeContent();

				return tokenResponse;
			} else {
				Log.e("RequestToken", "Received invalid content type of + "
						+ contentType
						+ " when expecting content type of "
						+ "application/vnd.citrix.requesttokenresponse+xml");
				entity.consumeContent();
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
			}

		} else if (403 == responseCode) {
			Log.e("RequestToken", "Received 403 response for SendTokenRequest");
			entity.consumeContent();
			// For a 403, StoreFrontUtilities builds the exception from the response and is given
			// the unexpected-response status as a fallback.
			throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(
					response,
					AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
		} else if (401 == responseCode) {
			Log.e("RequestToken", "Received 401 response for SendTokenRequest");
			entity.consumeContent();
			// A 401 maps to its own unauthorized status, which differs from the
			// unexpected-response status used for every other non-200 code except 403.
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse);
		} else {
			// Example: a 404 or a 500 lands here and yields StatusErrorUnexpectedTokenResponse.
			Log.e("RequestToken", "Received invalid response code of "
					+ responseCode + " for SendTokenRequest");
			entity.consumeContent();
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
		}
	}
}
