/*
 * Fetches the list of login protocols a service offers, in two token requests. Initialise stores
 * the service's challenge, the two token lifetimes, optional extra headers and the gateway and
 * device details. GetProtocolListForService then sends a token request to the challenge's first
 * location and expects a 401 challenge back. It sends a second request to that challenge's first
 * location and expects a 300 reply carrying a protocol-choices XML body. The URLs, challenges and
 * choices from each step are kept in fields for the getters and FindProtocol, so Initialise must
 * run first and FindProtocol returns null until a list has been fetched.
 */
package com.pelvaro.client.authmanager.storefront;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.deliveryservices.security.messages.RequestTokenChoice;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenChoices;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

class ProtocolEnumerator {
	private static final String TAG = "ProtocolEnumerator";
	
	/**
	 * Challenge passed to Initialise; its first location and realm address the first token
	 * request, and its request URI names the resource the token is for.
	 */
	private CitrixAuthChallenge ServiceChallenge;	
	/**
	 * Lifetime sent with the second request, for the token service itself.
	 */
	private String PrimaryTokenLifeTime;
	/**
	 * Lifetime sent with the first request, for the service's own token.
	 */
	private String ServiceTokenLifeTime;
	/**
	 * Challenge returned by the first request; its location and realm address the second request.
	 */
	private CitrixAuthChallenge TokenForServiceChallenge;	
	private RequestTokenChoices ProtocolChoices;
	private String ProtocolsServiceUrl;
	private String TokenForServiceUrl;
	/**
	 * May be null. When non-null, this same map object, not a copy, is handed to addHeaders in
	 * GetProtocolsList.
	 */
	private Map<String, String> ExtraProtocolHeaders;
	private AGAuthenticationInfo AgAuthInfo;
	private String m_deviceId;
	
	public CitrixAuthChallenge getServiceChallenge() {return ServiceChallenge;}
	public CitrixAuthChallenge getTokenForServiceChallenge() {return TokenForServiceChallenge;}
	public RequestTokenChoices getProtocolChoices() {return ProtocolChoices;}
	
	
	/**
	 * Rejects a null challenge, null gateway info or empty lifetime with IllegalArgumentException
	 * naming the parameter; extra headers and device id are stored unchecked.
	 */
	public void Initialise(CitrixAuthChallenge serviceChallenge,
			String primaryTokenLifeTime, String serviceTokenLifeTime, 
			Map<String, String> extraProtocolHeaders, AGAuthenticationInfo agInfo,
			String deviceId) {
		if (serviceChallenge == null) throw new IllegalArgumentException("serviceChallenge");
		if( agInfo == null) throw new IllegalArgumentException("agInfo");
		if (TextUtils.isEmpty(primaryTokenLifeTime)) throw new IllegalArgumentException("primaryTokenLifeTime");
		if (TextUtils.isEmpty(serviceTokenLifeTime)) throw new IllegalArgumentException("serviceTokenLifeTime");
		ServiceChallenge = serviceChallenge;
		PrimaryTokenLifeTime = primaryTokenLifeTime;
		ServiceTokenLifeTime = serviceTokenLifeTime;
		ExtraProtocolHeaders = extraProtocolHeaders;
		AgAuthInfo = agInfo;
		m_deviceId = deviceId;
	}
	

	/**
	 * Runs the two requests in order, because the second one's URL and realm come from the
	 * challenge returned by the first. Each field is assigned as its step finishes, so if the
	 * second step throws, TokenForServiceUrl and TokenForServiceChallenge already hold the new
	 * values while ProtocolChoices keeps its old one.
	 */
	public RequestTokenChoices GetProtocolListForService(HttpClient httpClient) 
			throws SSLException, URISyntaxException, IllegalStateException, ClientProtocolException, 
		TransformerException, ParserConfigurationException, IOException, DeliveryServicesException {
		
		// Only the first location in the challenge is used.
		TokenForServiceUrl = ServiceChallenge.getLocation(0);
		String tokenForServiceRealm = ServiceChallenge.getRealm();
		Log.d(TAG, "TokenForServiceUrl=" + TokenForServiceUrl);
		
		TokenForServiceChallenge = GetTokenForServiceChallenge(httpClient, TokenForServiceUrl,
				tokenForServiceRealm, ServiceChallenge.getRequestUri().toString(), 
				ServiceTokenLifeTime, AgAuthInfo, m_deviceId);

		// The new challenge's first location becomes the protocols service URL.
		ProtocolsServiceUrl = TokenForServiceChallenge.getLocation(0);

		String procolsServiceRealm = TokenForServiceChallenge.getRealm();
		Log.d(TAG, "ProtocolsServiceUrl=" + ProtocolsServiceUrl);

		// The token service URL is passed as the service URL here, so the primary-lifetime token
		// is requested for the token service rather than for the original resource.
		ProtocolChoices = GetProtocolsList(httpClient, ProtocolsServiceUrl, 
				procolsServiceRealm, TokenForServiceUrl, PrimaryTokenLifeTime,
				AgAuthInfo, m_deviceId);

		return ProtocolChoices;
	}

	
	/**
	 * Compares each choice's m_protocol with an exact, case-sensitive equals and returns the first
	 * match. It returns null when no list has been fetched, the list is empty or nothing matches;
	 * a null or empty name throws InvalidParameterException instead.
	 */
	public RequestTokenChoice FindProtocol(String protocolName) {
		RequestTokenChoice protocolChoice = null;
		if (TextUtils.isEmpty(protocolName)) throw new InvalidParameterException("protocolName");
		Log.d(TAG, "Looking for protocol name:" + protocolName); 		
		// A zero count or a null list is treated like no list at all, so the loop never runs on
		// them.
		if ( ProtocolChoices != null && ProtocolChoices.getChoicesCount() != 0 &&
			ProtocolChoices.getProtocolList() != null) 
		{
			List<RequestTokenChoice> pl = ProtocolChoices.getProtocolList();
			for(RequestTokenChoice choice : pl) {
				if (protocolName.equals(choice.m_protocol)) {
					Log.d(TAG, "Found protocol with name:" + protocolName);
					protocolChoice = choice;
					break;
				}					
			}
		}
		return protocolChoice;
	}	
	
	/**
	 * Expects a 401 and parses its challenge against the untranslated URL. A 403 is turned into an
	 * exception by getDSExceptionForForbiddenResponse; any other status throws
	 * DeliveryServicesException with StatusUnexpectedResponseToTokenRequest. The entity is
	 * consumed on every path before returning or throwing.
	 */
	private static CitrixAuthChallenge GetTokenForServiceChallenge(HttpClient httpClient,	
			String url,	String realm, String serviceUrl, String uiLifetime, AGAuthenticationInfo authInfo, String deviceId) 
					throws SSLException, URISyntaxException, 
					IllegalStateException, ClientProtocolException, 
					TransformerException, ParserConfigurationException, 
					IOException, DeliveryServicesException {
		
		// When a gateway is in use, the URL is passed through the gateway's urlRewriter before
		// sending; otherwise it is sent as given. Headers come from getHeaders for the gateway
		// info and device id.
		HttpResponse response = TokenRequestClient.SendTokenRequest(
				httpClient, 
				authInfo.bUsingAG? authInfo.urlRewriter.translateUrl(new URL(url)).toExternalForm() : url,
				realm, serviceUrl, uiLifetime, null, null, 
				null, null, StoreFrontUtilities.getHeaders(authInfo,  deviceId));
		
		HttpEntity entity = response.getEntity();

		int statusCode = response.getStatusLine().getStatusCode();
		if (401 == statusCode) {
			// The challenge is parsed before the entity is consumed, and its base URI is the
			// original URL, not the rewritten one.
			CitrixAuthChallenge authChallenge = CitrixAuthChallenge.Parse(response, new URI(url));
			entity.consumeContent(); // free up any resources
			return authChallenge;
		}
		
		if (403 == statusCode) {
			Log.e("GetTokenForServiceChallenge", "Received http status 403 when expecting 401");
			entity.consumeContent(); // free up any resources
			throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, 
					AsyncTaskStatus.StatusUnexpectedResponseToTokenRequest);
		}
		Log.e("GetTokenForServiceChallenge", 
			"Received http status " + response.getStatusLine().getStatusCode() + " when expecting 401");			
		entity.consumeContent(); // free up any resources
		throw new DeliveryServicesException(AsyncTaskStatus.StatusUnexpectedResponseToTokenRequest);
   }

	
	/**
	 * Expects a 300 whose Content-Type starts with the protocol-choices media type, then parses
	 * the body into RequestTokenChoices. A missing header, a wrong type, a 403, any other status
	 * or a null response each end in a DeliveryServicesException.
	 */
	private RequestTokenChoices GetProtocolsList(HttpClient httpClient, 
		String url,	String realm, String serviceUrl, String primaryTokenLifeTime, AGAuthenticationInfo authInfo, String deviceId) 
			throws SSLException, IllegalStateException, 
			ClientProtocolException, TransformerException, ParserConfigurationException, 
			IOException, DeliveryServicesException {

		// A null map is replaced by a new HashMap on each call, so the gateway and device headers
		// can still be added.
		Map<String, String> extraHeaders = ExtraProtocolHeaders;
		if(extraHeaders == null)
			extraHeaders = new HashMap<String, String>();		
		StoreFrontUtilities.addHeaders(extraHeaders, authInfo, deviceId);
		

		HttpResponse response = TokenRequestClient.SendTokenRequest(
				httpClient, 
				authInfo.bUsingAG? authInfo.urlRewriter.translateUrl(new URL(url)).toExternalForm() : url,	
						realm, serviceUrl, primaryTokenLifeTime, null,
				null, null, null, extraHeaders);
		
		if (response == null) {
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
		}
		
		HttpEntity entity = response.getEntity();

		int statusCode = response.getStatusLine().getStatusCode();
		// 300 Multiple Choices is the only status that yields a list.
		if (300 == statusCode) {
			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			if (contentTypeHeader == null) {
				Log.e("GetProtocolsList", "Content-Type header not returned");
				entity.consumeContent(); // free up any resources
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);				
			}
			
			String contentType = contentTypeHeader.getValue();
			// A prefix test, so the same media type followed by a parameter such as a charset
			// still passes.
			if (!contentType.startsWith("application/vnd.citrix.requesttokenchoices+xml")) {
				Log.e("GetProtocolsList", "Content-Type of " + contentType + " invalid for protocol choices response");
				entity.consumeContent(); // free up any resources
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
			}
			
			// The body is read and parsed before consumeContent releases the stream.
			InputStream content = entity.getContent();
			RequestTokenChoices rtChoices = RequestTokenChoices.Read(content);
			entity.consumeContent(); // free up any resources			
			return rtChoices;
		}
		if (403 == statusCode) {
			Log.e("GetProtocolsList", "Received http status 403 when expecting 300");
			entity.consumeContent(); // free up any resources
			throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, 
					AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
		}
		// Any status other than 300 or 403, for example 200 or 401, ends here.
		Log.e("GetProtocolsList", 
			"Got status code " + statusCode + " for token request expected status code 300");
		entity.consumeContent(); // free up any resources
		throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
	}
}
