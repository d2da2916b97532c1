/*
 * Builds a POST that asks the token service to destroy a given token. The constructor authorises
 * the request with that same token and aims it at the token's own service URL, and prepareRequest
 * writes the token's value as an XML DestroyTokenRequest body.
 */
package com.pelvaro.auth.impl;

import authservice.DestroyTokenRequest;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

public class DestroyTokenOperation extends TokenOperation {
	private TokenData tokenData;

	DestroyTokenOperation(TokenData tokenData) {
		AuthUtils.logDebugFormatted("DestroyTokenOperation tokenToDestroy=(%s)", tokenData);
		this.tokenData = tokenData;

		setAuthorizationToken(tokenData);
		setDirectUrl(this.tokenData.getTokenServiceUrl());
	}

	@Override
	protected String getOperationName() {
		return "destroy token";
	}

	@Override
	protected void prepareRequest(HttpPost httpPost) {
		DestroyTokenRequest destroyTokenRequest = new DestroyTokenRequest(tokenData.getValue().getValue());

		// Both headers fix the request and the reply to the destroy-token XML media types.
		httpPost.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.destroytoken+xml"));
		httpPost.setHeader(new BasicHeader("Accept", "application/vnd.citrix.destroytokenresponse+xml"));
		httpPost.setEntity(HttpUtils.serializeXmlEntity(destroyTokenRequest));
	}
}
