/*
 * Gathers what a logout task needs: the HTTP client, store address, gateway authentication info,
 * primary token, gateway object and its authentication result, each stored by reference from the
 * constructor.
 */
package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;

import org.apache.http.client.HttpClient;

public class DeliveryServicesLogoutTaskParams {
	public HttpClient m_httpClient;
	public String m_storeAddress;
    public AGAuthenticationInfo m_AGAuthInfo;
    public RequestTokenResponse m_primaryToken;
    public AccessGateway m_accessGateway;
    public AgAuthResult  m_authResult;

	
	/**
	 * The parameters share the m_ names of the fields, so each assignment must keep its this.
	 * prefix; without it the parameter would be assigned to itself and the field would stay null.
	 */
	public DeliveryServicesLogoutTaskParams(HttpClient m_httpClient,
			String m_storeAddress, AGAuthenticationInfo m_AGAuthInfo,
			RequestTokenResponse m_primaryToken, AccessGateway m_accessGateway,
			AgAuthResult m_authResult) {
		super();
		this.m_httpClient = m_httpClient;
		this.m_storeAddress = m_storeAddress;
		this.m_AGAuthInfo = m_AGAuthInfo;
		this.m_primaryToken = m_primaryToken;
		this.m_accessGateway = m_accessGateway;
		this.m_authResult = m_authResult;
	}
	
	
}
