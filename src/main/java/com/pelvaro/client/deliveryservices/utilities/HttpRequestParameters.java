package com.pelvaro.client.deliveryservices.utilities;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class HttpRequestParameters {

	private String m_contentType;
	private String m_accept;
	// Additional headers
    public Map<String, String> m_headers = new HashMap<String, String>();
    private String m_citrixAuthToken;

	public HttpRequestParameters() {}
	public HttpRequestParameters(String accept, String contentType) {
		m_accept = accept;
		m_contentType = contentType;
	}

	public HttpRequestParameters(String accept, String contentType, Map<String, String> extraHeaders) {
    	m_accept = accept;
		m_contentType = contentType;
		if (extraHeaders != null){
			m_headers = extraHeaders;
		}
	}

	public HttpRequestParameters(Map<String, String> headers) {
		if (headers != null){
			m_headers = headers;
		}	
	}

	public void setContentType(String contentType){
		// Null or empty values are rejected, so once set the content type can't be cleared through
		// this setter; the constructors accept any value.
		if (TextUtils.isEmpty(contentType)) {
			throw new IllegalArgumentException(); 
		}
		m_contentType = contentType;
	}
	public void setAcceptType(String acceptType){
		if (TextUtils.isEmpty(acceptType)) {
			throw new IllegalArgumentException(); 
		}
		m_accept = acceptType;
	}

	public String getAcceptType(){
		String acceptType;
		if (TextUtils.isEmpty(m_accept)){
			acceptType = HttpHelpers.ACCEPT_ALL;
		}else{
			acceptType = m_accept;
		}
		return acceptType;
	}
	
	public String getContentType(){
		return m_contentType;
	}
	
	public void addHeaders(ArrayList<BasicNameValuePair> m_basicHeaders) {
		if (null != m_basicHeaders){
        	for (BasicNameValuePair element : m_basicHeaders){
        		// Later pairs with the same name overwrite earlier ones and any existing entry.
        		m_headers.put(element.getName(), element.getValue());
        	}
        }
	}

	public void addHeaders(Map<String, String> headers) {
		if (headers != null){
        	Set<Map.Entry<String, String>> entries = headers.entrySet();
        	for (Map.Entry<String, String> entry : entries){
        		m_headers.put(entry.getKey(), entry.getValue());
        	}
        }
	}

	public void addHeader(String name, String value) {
		m_headers.put(name, value);

	}
	public void addHeadersToRequest(HttpRequestBase request) {
       // Order matters: extra map entries are applied after the common headers, so an extra Accept
       // or Content-Type entry replaces the default.
       addCommonHeaders(request);
       addCitrixHeaders(request);
	}

	private void addCommonHeaders(HttpRequestBase request) {
		request.setHeader(new BasicHeader(HttpHelpers.ACCEPT, getAcceptType()));
		String contentType = getContentType();
		if (!TextUtils.isEmpty(contentType)) {
			request.setHeader(new BasicHeader(HttpHelpers.CONTENT_TYPE, contentType));
		}
		request.setHeader(new BasicHeader(HttpHelpers.ACCEPT_LANGUAGE_HEADER, HttpHelpers.getAcceptLanguage()));
		
	}

	private void addCitrixHeaders(HttpRequestBase request) {
    	Set<Map.Entry<String, String>> entries = m_headers.entrySet();
    	for (Map.Entry<String, String> entry : entries) {
    		request.setHeader(entry.getKey(), entry.getValue());
    	}
    	  // Setup Citrix Auth
        String token = getCitrixAuthToken();
        if (!TextUtils.isEmpty(token)) {
            request.setHeader(HttpHelpers.AUTHORIZATION, HttpHelpers.CITRIXAUTH + " " + token);
        }
	}

	public String getCitrixAuthToken() {
		return m_citrixAuthToken;
	}
	
	/**
	 * The stored token is used only by addHeadersToRequest; the HttpHelpers builders take their
	 * token as a separate argument.
	 */
	public void setToken(String m_token) {
		m_citrixAuthToken = m_token;
	}
}
