/*
 * Posts the primary token to a web UI authentication endpoint and returns the raw HTTP response,
 * leaving status checks and entity cleanup to the caller. It returns null when the endpoint URL
 * cannot be parsed as a URI or when execute throws an IOException.
 */
package com.pelvaro.client.authmanager.storefront;

import com.pelvaro.client.Util;
import com.pelvaro.client.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

// send the request and get the response from the delivery services
// HttpResponse returns here need to handle them by the caller.
public class WebUIAuthenticator {
	
	private static final String ACCEPT = "Accept";
	
	public static HttpResponse authenticateWithWebUIAuth(HttpClient httpClient, Endpoint webUiAuth, RequestTokenResponse primaryToken){
				
		String url = webUiAuth.endpointUrl.toExternalForm();
		String primaryTokenString = primaryToken.getToken();
		HttpResponse response = null;
		
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader("Content-Type", "application/vnd.citrix.requesttoken+xml");
		httpRequest.setHeader(ACCEPT, "*/*");
		// The request has no body; the token travels only in the Authorization header, which is
		// skipped when the token string is null or empty.
		if (!Util.isNullOrEmptyString(primaryTokenString)) {
			String authorizationHeaderValue = String.format("%s %s",
					"CitrixAuth", primaryTokenString);
			httpRequest.addHeader("Authorization",
					authorizationHeaderValue);
		}
		URI uri;
		try 
		{
			uri = new URI(url);
		} 
		catch (URISyntaxException e) 
		{
			e.printStackTrace();
			return null;
		}
		String isUsingHttpsStr = "https".equalsIgnoreCase(uri.getScheme()) ? "Yes": "No";
		httpRequest.addHeader("X-Citrix-IsUsingHTTPS", isUsingHttpsStr);
		
		try {
			 response = httpClient.execute(httpRequest);
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		return response;
		
	}
}
