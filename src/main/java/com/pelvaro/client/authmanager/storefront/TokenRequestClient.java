/*
 * Builds and sends the HTTP POST that asks the token service for a token, and parses the XML
 * reply. The first SendTokenRequest overload builds a RequestToken from a lifetime, service
 * instance and service URL and passes it to the second overload. The second overload serializes
 * the token, sets the Content-Type, Accept, Accept-Language, extra and Authorization headers, and
 * copies cookies from a Cookie header into the client's cookie store when conditions are met, then
 * executes the request. ProcessRequestToken parses the reply's entity afterwards, and the static
 * value field is shared by every caller.
 */
package com.pelvaro.client.authmanager.storefront;

import com.pelvaro.client.Util;
import com.pelvaro.client.deliveryservices.security.messages.RequestToken;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class TokenRequestClient {
	public static final String EIGHTHOURLIFETIME = "0.08:00:00";
	public static final String ONEHOURLIFETIME = "01:00:00";
	private static final String ACCEPT = "Accept";
	private static final String ACCEPTLANGUAGE = "Accept-Language";
	public static final String ACCEPT_ENGLISH_LANGUAGE_HEADER="en";
	
    /**
     * Written on each call that sees a Cookie header and never reset, so it keeps the last such
     * value across calls.
     */
    public static String value = "";

	public static HttpResponse SendTokenRequest(final HttpClient httpClient,
			final String url, final String serviceInstance,
			final String serviceUrl, final String lifeTime,
			final String primaryToken, final String languages,
			final BasicCookieStore m_cookieContainer,
			final String[] acceptHeaders,
			final Map<String, String> additionalHeaders)
			throws SSLException, IllegalStateException,
			ClientProtocolException, TransformerException,
			ParserConfigurationException, IOException {

		RequestToken token = new RequestToken(lifeTime, "", serviceInstance,
				serviceUrl);
		return SendTokenRequest(httpClient, url, token, primaryToken,
				languages, m_cookieContainer, acceptHeaders, additionalHeaders);
	}

	public static HttpResponse SendTokenRequest(final HttpClient httpClient,
			final String url, final RequestToken requestToken,
			final String primaryToken, final String languages,
			final BasicCookieStore m_cookieContainer,
			final String[] acceptHeaders,
			final Map<String, String> additionalHeaders)
			throws SSLException, IllegalStateException, TransformerException,
			ParserConfigurationException, ClientProtocolException, IOException {

		// The request body is the RequestToken serialized to an XML string and sent as UTF-8.
		Document doc = requestToken.getAsXmlDocument();
		String xmlRequest = XmlUtils.getAsXmlString(doc);
		HttpPost httpRequest = new HttpPost(url);
		StringEntity entity = new StringEntity(xmlRequest, "UTF-8");
		entity.setContentType("text/xml");

		// HttpClient adds the entity's text/xml type only when the request has no Content-Type
		// header, so this header is the one actually sent.
		httpRequest
				.setHeader(
						"Content-Type",
						"application/vnd.citrix.requesttoken+xml");
		// Accept values are joined with commas and no spaces. For {"a", "b"}, len drops from 2 to
		// 1 after "a" (comma added) and from 1 to 0 after "b" (no comma), giving "a,b".
		if (acceptHeaders != null && acceptHeaders.length > 0) {
			int len = acceptHeaders.length;
			StringBuilder sb = new StringBuilder();
			for (String header : acceptHeaders) {
				len--;
				sb.append(header);
				if (len > 0) {
					sb.append(",");
				}
			}

			httpRequest.setHeader(ACCEPT, sb.toString());
		} else {
			// By default, accept anything.
			httpRequest.setHeader(ACCEPT, "*/*");
		}
		// Accept-Language is omitted when languages is null or empty.
		if (!Util.isNullOrEmptyString(languages)) {
			httpRequest.addHeader(ACCEPTLANGUAGE, languages);
		}
		// Extra headers are appended with addHeader, so they sit beside any same-named header set
		// above rather than replacing it.
		if (additionalHeaders != null && additionalHeaders.size() > 0) {
			for (Map.Entry<String, String> item : additionalHeaders.entrySet()) {
				String key = item.getKey();
				String value = item.getValue();
				httpRequest.addHeader(key, value);
			}
		}
		// With a token "abc", the Authorization value is the scheme word, a space, then "abc";
		// with no token, no Authorization header is sent.
		if (!Util.isNullOrEmptyString(primaryToken)) {
			String authorizationHeaderValue = String.format("%s %s",
					"CitrixAuth", primaryToken);
			httpRequest.addHeader("Authorization",
					authorizationHeaderValue);
		}
		httpRequest.setEntity(entity);
		URI uri;

        try {
			// An unparseable URL returns null here before anything is sent; the parsed URI is
			// needed only for the cookie domain below.
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		

        // Copy the gateway cookies from the request header into the client's cookie store
        Header h[] = httpRequest.getHeaders("Cookie");
        // The client passed in must implement HttpClientHelper.IExtendedHttpClient, because
        // otherwise this cast throws ClassCastException.
        HttpClientHelper.IExtendedHttpClient httpclient = (HttpClientHelper.IExtendedHttpClient)httpClient;
        CookieStore cookieStore = httpclient.getCookieStore();
        List<Cookie> cookies = cookieStore.getCookies();
        
        // Only a Cookie header added through additionalHeaders can be present at this point, and
        // only its first occurrence is read.
        if(h.length != 0){
        	value = h[0].getValue();
       
	         // Cookies are copied only when that header contains the cookie name tested here and
	         // the store holds fewer than two cookies.
	         if (value.contains("NSC_Tupsfgspou-TTM-MC")){ 
	           if(cookies.size()<2){
	        	   
	         // Example: "a=1;b=2" splits into "a=1" and "b=2", giving cookies a=1 and b=2, each
	         // scoped to the request host and path /.
	         String cookie[] = value.split(";");
	       
	         for(String s : cookie){
	        	 String cookie_str[] = s.split("=");
	        	 
	        	 BasicClientCookie tempCookie = new BasicClientCookie(cookie_str[0], cookie_str[1]);
	        	 tempCookie.setDomain(uri.getHost());
			     tempCookie.setPath("/");
			     cookieStore.addCookie(tempCookie);
   				 httpclient.setCookieStore(cookieStore);
	         }
		   }
         }
          
     } 
        
        // The response is returned without its status being checked; the caller reads and consumes
        // it.
        HttpResponse response = httpClient.execute(httpRequest);
       
		return response;
	}

	public static RequestTokenResponse ProcessRequestToken(
			final HttpEntity entity) throws IllegalStateException, IOException,
			XPathExpressionException, SAXException,
			ParserConfigurationException {
		// The stream goes straight to RequestTokenResponse.createFromStream, so the caller must
		// consume the entity after this returns.
		InputStream stream = entity.getContent();
		return RequestTokenResponse.createFromStream(stream);
	}
}
