/*
 * Bundles the inputs of an account record download: the store information, the HTTP client used to
 * send the request, the account service address, and the token obtained for that service. The
 * constructor only assigns the fields, which stay public and mutable.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks.params;

import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;

import java.net.URL;

import org.apache.http.client.HttpClient;

public class DSDownloadAccountRecordParams {

	public StorefrontInformation dsInfo;
	public HttpClient httpClient;
	public URL accountServiceAddress;
	public RequestTokenResponse accountServiceToken;

	public DSDownloadAccountRecordParams(StorefrontInformation dsInfo, HttpClient httpClient, URL accountServiceAddress, RequestTokenResponse accountServiceToken) {
		this.dsInfo = dsInfo;
		this.httpClient = httpClient;
		this.accountServiceAddress = accountServiceAddress;
		this.accountServiceToken = accountServiceToken;
	}
}
