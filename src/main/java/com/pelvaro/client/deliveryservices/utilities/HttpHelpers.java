/*
 * Static helpers that build and run Apache HttpClient requests. The GET and POST variants set
 * Accept (with the default from HttpRequestParameters), an optional Content-Type, an
 * Accept-Language built from the device locale, the caller's extra headers and, when a token is
 * given, an Authorization header using the CITRIXAUTH scheme. Bodies are sent as UTF-8 raw
 * strings, XML documents serialised to strings, or URL-encoded forms. The GET path can also seed
 * the client's cookie store from header entries and keeps that store in the shared static field
 * store. Only post goes through executeHttpRequest, which lets HttpRequestParameters apply the
 * headers itself.
 */
package com.pelvaro.client.deliveryservices.utilities;

import android.text.TextUtils;

import com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects.IXmlDocumentProducer;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public class HttpHelpers {

	public static final String ACCEPT = "Accept";
	public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String AUTHORIZATION = "Authorization";
	public static final String CITRIXAUTH = "CitrixAuth";
	public static final String ACCEPT_ALL = "*/*";
	/**
	 * Shared by every caller of this class; each GET overwrites it with the client's current
	 * cookie store.
	 */
	public static CookieStore store;
	/**
	 * Returns null, without sending anything, if url is not a valid URI; otherwise it returns the
	 * client's response. The client must implement IExtendedHttpClient or the cast below throws
	 * ClassCastException.
	 */
	public static HttpResponse ReceiveHttpGetResponse(HttpClient client, String url, String token, HttpRequestParameters options, IXmlDocumentProducer data) throws ClientProtocolException, IOException {

		HttpGet get = new HttpGet(url);
		
        // add Accept Headers
        get.setHeader(ACCEPT, options.getAcceptType());
    
        // Content-Type is optional; a null or empty value leaves it out.
        if (!TextUtils.isEmpty(options.getContentType())) {
        	get.setHeader(CONTENT_TYPE, options.getContentType());
        }

        get.setHeader(ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());

        // Add any additional headers
        Map<String, String> headers = options.m_headers; 
       
        // Becomes true when any extra header value contains the fixed marker string; it later
        // decides whether cookies are copied from the headers into the store.
        boolean cookie_add = false;
        if (headers != null) {
        	Set<Map.Entry<String, String>> entries = headers.entrySet();
        	for (Map.Entry<String, String> entry : entries) {
        		if(entry.getValue().contains("NSC_Tupsfgspou-TTM-MC")){
        			cookie_add=true;
        			}
        		// addHeader appends rather than replaces, so an extra Accept or Content-Type entry
        		// is sent alongside the one set above.
        		get.addHeader(new BasicHeader(entry.getKey(), entry.getValue()));
        	}
        }
        
        
        // Setup Citrix Auth
        if (!TextUtils.isEmpty(token)) {
            // Set after the extra headers, so the token replaces an Authorization entry that came
            // from options.
            get.setHeader(AUTHORIZATION, CITRIXAUTH + " " + token);
        }
        
        URI uri = null;
        try {
			// The URI is needed only for its host, which becomes the domain of any cookies added
			// below.
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
        HttpClientHelper.IExtendedHttpClient httpclient = (HttpClientHelper.IExtendedHttpClient) client;
        store = httpclient.getCookieStore();
		List<Cookie> cookies = store.getCookies();
		// Cookies are seeded only when the marker was seen and the store holds fewer than two
		// cookies. For example, with one cookie already stored the header cookies are added; with
		// two they are not.
		if (cookie_add) {
			if (cookies.isEmpty()
					|| cookies.size() < 2) {
				store = addCookies(store,headers,uri);
				// The client gets back the same store object that addCookies filled.
				httpclient.setCookieStore(store);
			}
		}
		HttpClientParams.setRedirecting(get.getParams(), true);
        
        return client.execute(get);
    }

	/**
	 * Scans header entries whose key contains the marker and splits each value on ';' and then '='
	 * into cookies scoped to the request host with path "/". For example, "a=1;b=2" yields cookies
	 * a=1 and b=2. The store passed in is changed in place and returned.
	 */
	private static CookieStore addCookies(CookieStore store2, Map<String, String> headers, URI uri) {
		if (headers != null) {
        	Set<Map.Entry<String, String>> entries = headers.entrySet();
        	for (Map.Entry<String, String> entry : entries) {
        		if(entry.getKey().contains("NSC_Tupsfgspou-TTM-MC")){		
        				String c = entry.getValue();
        				String[] cookie = c.split(";");
        				for(int i = 0;i < cookie.length;i++){
        					String[] cookie_str = cookie[i].split("=");
        					BasicClientCookie tempCookie = new BasicClientCookie(cookie_str[0],cookie_str[1]);
        					tempCookie.setDomain(uri.getHost());
        					tempCookie.setPath("/");
        					store2.addCookie(tempCookie);
        				}
        			
        		}
        	}
        }
		return store2;
		
	}
	/**
	 * Builds the headers directly instead of through HttpRequestParameters. Unlike the GET, extra
	 * headers use setHeader here, so they replace the Accept or Content-Type set just before. The
	 * token is set last and so replaces any Authorization entry.
	 */
	public static HttpResponse ReceiveHttpPostResponseStringData(HttpClient client, String url, String token, HttpRequestParameters options, String data) throws ClientProtocolException, IOException, IllegalStateException, TransformerException, ParserConfigurationException
	{
		HttpPost post = new HttpPost(url);
		
        // add Accept Headers
        post.setHeader(ACCEPT, options.getAcceptType());
    
        if (!TextUtils.isEmpty(options.getContentType())) {
        	post.setHeader(CONTENT_TYPE, options.getContentType());
        }

        post.setHeader(ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());

        // Add any additional headers
        Map<String, String> headers = options.m_headers; 
        if (headers != null) {
        	Set<Map.Entry<String, String>> entries = headers.entrySet();
        	for (Map.Entry<String, String> entry : entries) {
        		post.setHeader(entry.getKey(), entry.getValue());
        	}
        }
        
        // Setup Citrix Auth
        if (!TextUtils.isEmpty(token)) {
            post.setHeader(AUTHORIZATION, CITRIXAUTH + " " + token);
        }

        if (data != null) {
            // A non-null body is sent as UTF-8 with the entity type fixed at text/xml, whatever
            // options says; a null body sends the POST with no entity.
            StringEntity dataEntity = new StringEntity(data, "UTF-8");
    		dataEntity.setContentType("text/xml");
    		post.setEntity(dataEntity);
        }

        HttpResponse response = client.execute(post);

        return response;
	}

	/**
	 * The POST is created without a URI because executeHttpRequest sets both the URI and the
	 * headers. The body's type comes from options and falls back to text/xml, so options is
	 * dereferenced whenever data is non-null.
	 */
	public static HttpResponse post(HttpClient client, URL url, HttpRequestParameters options, String data)throws ClientProtocolException, URISyntaxException, IOException {
		HttpPost post = new HttpPost();

		if (data != null) {
            final StringEntity dataEntity = new StringEntity(data, "UTF-8");
            final String contentType = options.getContentType();
            if (!TextUtils.isEmpty(contentType)){
            	dataEntity.setContentType(contentType);
            }else{
            	dataEntity.setContentType("text/xml");
            }
    		post.setEntity(dataEntity);
        }

		return executeHttpRequest(client, post, url, options);		
	}

	private static HttpResponse executeHttpRequest(HttpClient client,HttpRequestBase request, URL url, HttpRequestParameters options)throws URISyntaxException, ClientProtocolException, IOException {
		// With null options the request carries no headers from this class.
		if(null != options){
			options.addHeadersToRequest(request);
		}
		
		// URL.toURI throws URISyntaxException for URLs that are not valid URIs, and then nothing
		// is sent.
		request.setURI(url.toURI());
		HttpResponse response = client.execute(request);
		return response;
	}

	/**
	 * Serialises the producer's document and delegates to the string POST, so the body goes out as
	 * text/xml in UTF-8; a null producer results in a POST with no body.
	 */
	public static HttpResponse ReceiveHttpPostResponseXMLData(HttpClient client, String url, String token, HttpRequestParameters options, IXmlDocumentProducer data) throws ClientProtocolException, IOException, IllegalStateException, TransformerException, ParserConfigurationException {
		Document sessionDoc;
		String sdString = null;
		if (null != data)
		{
			sessionDoc = data.getAsXmlDocument();
			sdString = XmlUtils.getAsXmlString(sessionDoc);
		}

		return ReceiveHttpPostResponseStringData(client, url, token, options, sdString);
	}
	
	/**
	 * Keeps the map's iteration order; postParams must not be null.
	 */
	private static List<NameValuePair> getNameValuePairs(Map<String, String> postParams) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(postParams.size());

		for (Map.Entry<String, String> pair : postParams.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
		}
		return nameValuePairs;
	}

	/**
	 * Sends only Accept, Content-Type and Accept-Language: neither the extra headers in options
	 * nor a token are applied. Form fields are encoded as UTF-8.
	 */
	public static HttpResponse ReceiveHttpPostResponseWwwEncoded(HttpClient client, String url, HttpRequestParameters options, Map<String, String> formData) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);

		// add HTTP Headers
		post.setHeader(ACCEPT, options.getAcceptType());

		if (!TextUtils.isEmpty(options.getContentType())) {
			post.setHeader(CONTENT_TYPE, options.getContentType());
		}
		post.setHeader(ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());

		// POST form data.
		if (null != formData) {
			final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(getNameValuePairs(formData), "UTF-8");
			post.setEntity(formEntity);
		}

		HttpResponse response = client.execute(post);
		return response;
	}
	
	/**
	 * For example, a default locale of German in Germany gives "de-DE, en", while a locale with no
	 * country gives "de-, en".
	 */
	public static String getAcceptLanguage(){
		Locale clientLocale = Locale.getDefault();
		// The Accept-Language should be in the format en-US which is
		// language-code followed by IETF Country Code.
		String acceptLanguage = String.format("%s-%s, en", clientLocale.getLanguage(), clientLocale.getCountry());
		return acceptLanguage;
	}

}
