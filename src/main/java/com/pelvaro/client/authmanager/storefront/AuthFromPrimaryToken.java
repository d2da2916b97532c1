/*
 * Exchanges a primary token for a secondary token for the resource named in an auth challenge.
 * After checking its arguments, it initialises the token manager against the challenge's first
 * location, builds a RequestToken from the challenge's realm and request URI, and has the token
 * manager issue it using the primary token's value.
 */
package com.pelvaro.client.authmanager.storefront;

import android.util.Log;

import com.pelvaro.client.deliveryservices.security.messages.RequestToken;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;

import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

public class AuthFromPrimaryToken {
	
	public static final String TAG = "AuthFromPrimaryToken";

	public static RequestTokenResponse getSecondaryToken(
			CitrixAuthChallenge authChallenge,
			RequestTokenResponse primaryToken, TokenManager tokenManager,
			AGAuthenticationInfo agInfo, String deviceId ,
			HttpClient httpClient) throws SSLException,
			IllegalStateException, ClientProtocolException,
			XPathExpressionException, TransformerException,
			ParserConfigurationException, IOException, SAXException,
			DeliveryServicesException 
	{
	
		Log.d(TAG, "getSecondaryToken entry");
		// agInfo and deviceId are not checked and are handed on as given.
		if (authChallenge == null) {
			throw new IllegalArgumentException("authChallenge");
		}

		if (primaryToken == null) {
			throw new IllegalArgumentException("primarytoken");
		}

		if (httpClient == null) {
			throw new IllegalArgumentException("httpclient");
		}

		
		if (tokenManager == null) {
			throw new IllegalArgumentException("tokenManager");
		}
		
		// The manager is initialised on every call, against location index 0 of the challenge,
		// before the request is sent.
		tokenManager.Initialise(httpClient, authChallenge.getLocation(0),
				agInfo, deviceId);

		// Lifetime and second argument are fixed literals; only realm and request URI vary with
		// the challenge.
		RequestToken requestToken = new RequestToken(
				"0.08:00:00",
				"",
				authChallenge.getRealm(),
				authChallenge.getRequestUri().toString()

		);
		return tokenManager.RequestToken(requestToken,
				primaryToken.getToken());

	}
}
