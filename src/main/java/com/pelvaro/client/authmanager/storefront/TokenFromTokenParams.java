/*
 * Carries the inputs for one secondary-token request to StorefrontTokenFromTokenTask, whose
 * doInBackground reads each public field directly. The constructor only stores its arguments and
 * checks none of them for null.
 */
package com.pelvaro.client.authmanager.storefront;

import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;

import org.apache.http.client.HttpClient;

public class TokenFromTokenParams {
	public TokenManager tokenManager;
	public CitrixAuthChallenge authChallenge;
	public RequestTokenResponse primaryToken;
	public AGAuthenticationInfo agInfo;
	public HttpClient httpClient;
	/**
	 * The device id is forwarded to getSecondaryToken together with the other inputs.
	 */
	public String m_deviceId;
	

	/** @brief Constructor holding the inputs for a token-from-token request.
	 */
	public TokenFromTokenParams(TokenManager tokenManager, CitrixAuthChallenge authChallenge, RequestTokenResponse primaryToken, AGAuthenticationInfo agInfo, String deviceId, HttpClient httpClient) 
	{
		this.authChallenge = authChallenge;
		this.agInfo = agInfo;
		this.httpClient = httpClient;
		this.primaryToken = primaryToken;
		this.tokenManager = tokenManager;
		this.m_deviceId = deviceId;
	}
}
