/*
 * Bundles the config XML URL, the HTTP client to fetch it with and the access gateway details into
 * one object with public fields; the constructor stores its arguments unchanged, URL unparsed.
 */
package com.pelvaro.client.pnagent.asynctasks.parameters;

import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;

import org.apache.http.client.HttpClient;

public class DownloadAndParseConfigXmlParams {
	public AccessGatewayInformation agInfo;
	public String configXmlUrl;
	public HttpClient httpClient;
	
	public DownloadAndParseConfigXmlParams(
				String unparsedUrl, 
				HttpClient httpClient, 
				AccessGatewayInformation agInfo
			) 
	{
		this.configXmlUrl = unparsedUrl;
		this.httpClient = httpClient;
		this.agInfo = agInfo;
	}
}
