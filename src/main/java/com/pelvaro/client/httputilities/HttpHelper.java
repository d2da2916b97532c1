/*
 * Builds HttpURLConnection and HttpsURLConnection objects with redirects off, caching off, the
 * shared User-Agent, fixed timeouts and an optional Cookie header. The POST helpers encode a char
 * array body as UTF-8, set Content-Type and Content-Length from the encoded bytes, write and close
 * the body stream, and return the connection after that write; with no body they call connect().
 * The GET helpers return a connection that is not yet connected, so the request goes out when the
 * caller first reads the response. getCookieString builds the Cookie header for every helper, and
 * httpsGet delegates to httpsGet2 with no accept values.
 */
package com.pelvaro.client.httputilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpHelper {
	

	private static final String POST = "POST";
	private static final String GET = "GET";
	private static final String USER_AGENT = "User-Agent";
	private static final String CONTENT_LENGTH = "Content-Length"; 
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String COOKIE = "Cookie";
	
	/**
	 * Timeouts are in milliseconds, as HttpURLConnection expects: 30 s to connect and 180 s
	 * between reads for the defaults, 10 s each for the short pair.
	 */
	public final static int DEFAULT_HTTP_CONNECTION_TIMEOUT = 30000;
	public final static int DEFAULT_HTTP_SOCKETREAD_TIMEOUT = 180000;
	public final static int SHORT_HTTP_CONNECTION_TIMEOUT = 10000;
	public final static int SHORT_HTTP_SOCKETREAD_TIMEOUT = 10000;

	/**
	 * The caller reads the status and body from the returned connection. contentType is applied
	 * only when dataChars is non-null, and a null dataChars sends no body at all.
	 */
	public static HttpURLConnection httpPost(String urlString, char[] dataChars, String contentType, CookieKeyValuePair[] cookies) throws IOException, MalformedURLException {
		
			ByteBuffer byteBuffer;
			URL url = new URL(urlString);
		    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		    
		    // Do not  allow redirects. 
		    httpURLConnection.setInstanceFollowRedirects(false);
		    
		    // Set up HTTP parameters.
		    httpURLConnection.setDoOutput(true); // use the request body
		    httpURLConnection.setDoInput(true); // use the response body
		    httpURLConnection.setUseCaches(false);
		    httpURLConnection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);
		    httpURLConnection.setReadTimeout(DEFAULT_HTTP_SOCKETREAD_TIMEOUT);
		    
		    // Set up HTTP headers
		    httpURLConnection.setRequestProperty(USER_AGENT, UserAgentHelper.instance().getUserAgentString());
		    httpURLConnection.setRequestMethod(POST);
		    if (cookies != null)
		    	httpURLConnection.setRequestProperty(COOKIE, getCookieString(cookies));
		    // All headers must be set before getOutputStream or connect, because the request is
		    // committed at that point and later setRequestProperty calls throw
		    // IllegalStateException.
		    if (dataChars != null) {
		    	httpURLConnection.setRequestProperty(CONTENT_TYPE, contentType);
		    	// Content-Length counts encoded bytes, not chars: for the two chars "aé" the
		    	// buffer limit is 3, since é takes two bytes in UTF-8.
		    	byteBuffer = Charset.forName("UTF-8").encode(CharBuffer.wrap(dataChars));
		    	httpURLConnection.setRequestProperty(CONTENT_LENGTH,  Integer.toString(byteBuffer.limit()));
			    OutputStream oStream = httpURLConnection.getOutputStream();
			    // Only bytes up to limit are written, because the backing array can be longer than
			    // the encoded data.
			    oStream.write(byteBuffer.array() , 0 , byteBuffer.limit());    
			    oStream.flush();
			    oStream.close();
		    } else {
		    	// With no body the connection is opened here, so httpPost always hands back a
		    	// connected object.
		    	httpURLConnection.connect();
		    }
		    return httpURLConnection;		
	}
	
	/**
	 * Unlike httpPost, nothing is connected here; the request is sent when the caller first asks
	 * for the response, for example through getResponseCode or getInputStream.
	 */
	public static HttpURLConnection httpGet(String urlString,  CookieKeyValuePair[] cookies) throws IOException, MalformedURLException {
		URL url = new URL(urlString);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		
		httpURLConnection.setInstanceFollowRedirects(false);
	    
	    // Set up HTTP headers
		httpURLConnection.setDoOutput(false); // do not use the request body.
	    httpURLConnection.setDoInput(true); // use the response body
	    httpURLConnection.setUseCaches(false);
	    httpURLConnection.setRequestProperty(USER_AGENT, UserAgentHelper.instance().getUserAgentString());
	    httpURLConnection.setRequestMethod(GET);

	    // Set up HTTP parameters.
	    httpURLConnection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);
	    httpURLConnection.setReadTimeout(DEFAULT_HTTP_SOCKETREAD_TIMEOUT);
	    
	    if (cookies != null)
	    	httpURLConnection.setRequestProperty(COOKIE, getCookieString(cookies));
	    
	    return httpURLConnection;
	}

	/**
	 * Same flow as httpPost, plus the caller's SSLSocketFactory, which the connection uses for its
	 * TLS sockets. The cast throws ClassCastException if urlString does not open an HTTPS
	 * connection.
	 */
	public static HttpsURLConnection httpsPost(String urlString, SSLSocketFactory sslSocketFactory,  char[] dataChars,  String contentType, CookieKeyValuePair[] cookies) throws IOException, MalformedURLException {	
		ByteBuffer byteBuffer;
		URL url = new URL(urlString);
		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
		
		// Do not allow redirects.
		httpsURLConnection.setInstanceFollowRedirects(false);

		httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
		
		// Set up HTTPS parameters
		httpsURLConnection.setDoOutput(true); // use the request body
	    httpsURLConnection.setDoInput(true); // use the response body
	    httpsURLConnection.setUseCaches(false);
	    
	    // Set up HTTP headers
	    httpsURLConnection.setRequestProperty(USER_AGENT, UserAgentHelper.instance().getUserAgentString());
	    httpsURLConnection.setRequestMethod(POST);	    
	    httpsURLConnection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);
	    httpsURLConnection.setReadTimeout(DEFAULT_HTTP_SOCKETREAD_TIMEOUT);
		if (cookies != null)
	    	httpsURLConnection.setRequestProperty(COOKIE, getCookieString(cookies));
	    // Body handling mirrors httpPost: encode to UTF-8 and set Content-Length from the byte
	    // count before opening the output stream.
	    if (dataChars != null) {
	    	httpsURLConnection.setRequestProperty(CONTENT_TYPE, contentType);
	    	byteBuffer = Charset.forName("UTF-8").encode(CharBuffer.wrap(dataChars));
			httpsURLConnection.setRequestProperty(CONTENT_LENGTH,  Integer.toString(byteBuffer.limit()));

	    	OutputStream oStream = httpsURLConnection.getOutputStream();
		    oStream.write(byteBuffer.array() , 0 , byteBuffer.limit());      
		    oStream.flush();
		    oStream.close();
	    } else {
	    	httpsURLConnection.connect();
	    }	    	
		
		return httpsURLConnection;
	}
	
	/**
	 * Joins each pair as name=value followed by "; ", so pairs a=1 and b=2 give "a=1; b=2; " and
	 * an empty array gives an empty string. A null array throws NullPointerException in the loop,
	 * which is why each helper here checks cookies for null first.
	 */
	public static String
	getCookieString(CookieKeyValuePair[] cookies)
	{
		String cookiestring = "";
		for (CookieKeyValuePair cookie : cookies)
		{
			cookiestring += cookie.getName() + "=" + cookie.getValue() + "; ";
		}
		return cookiestring;
	}
	
	/**
	 * Passes null accept values, so no accept header is set.
	 */
	public static HttpsURLConnection httpsGet(String urlString, SSLSocketFactory sslSocketFactory, CookieKeyValuePair[] cookies) throws IOException, MalformedURLException {
		return httpsGet2(urlString, sslSocketFactory, cookies, null);
	}
	
	/**
	 * When acceptRequestProperties is non-null, the accept header is set once per entry before the
	 * other headers. Like httpGet, the connection is returned without being connected.
	 */
	public static HttpsURLConnection httpsGet2(String urlString, SSLSocketFactory sslSocketFactory, CookieKeyValuePair[] cookies, String acceptRequestProperties[]) throws IOException, MalformedURLException {
		URL url = new URL(urlString);
		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();

		// Do not allow redirects.
		httpsURLConnection.setInstanceFollowRedirects(false);

		httpsURLConnection.setSSLSocketFactory(sslSocketFactory);

		// Set up HTTPS params
		httpsURLConnection.setDoOutput(true); // use the request body
		httpsURLConnection.setDoInput(true); // use the response body
		httpsURLConnection.setUseCaches(false);
		//set Requestproperties with accept headers
		if (acceptRequestProperties!=null) {
			for (String str:acceptRequestProperties) {
				httpsURLConnection.setRequestProperty("accept", str);
			}
		}
		    
		// Set up HTTPS headers
		httpsURLConnection.setRequestProperty(USER_AGENT, UserAgentHelper.instance().getUserAgentString());
		httpsURLConnection.setRequestMethod(GET);
		httpsURLConnection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);
		httpsURLConnection.setReadTimeout(DEFAULT_HTTP_SOCKETREAD_TIMEOUT);    
	    
		if (cookies != null) {
			httpsURLConnection.setRequestProperty(COOKIE, getCookieString(cookies));
		}

		return httpsURLConnection;
	}
}
