/*
 * Groups the HTTP client, target URL and cookies for an account service discovery request into one
 * object; the constructor stores the references as given.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks.params;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.net.URL;

import org.apache.http.client.HttpClient;

public class AGAccountServiceDiscoveryParams {
	
	public HttpClient httpClient;
	public URL address;
	public CookieKeyValuePair[] cookies;
	
	public AGAccountServiceDiscoveryParams(HttpClient httpClient, URL address, CookieKeyValuePair[] cookies) {
		this.httpClient = httpClient;
		this.address = address;
		this.cookies = cookies;
	}
}
