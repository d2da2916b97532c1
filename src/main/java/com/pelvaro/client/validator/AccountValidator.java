/*
 * Probes a server address over HTTP and reports which kind of server answers, as one of the int
 * server-type constants declared at the end of the class. validateAddress cleans up the address,
 * picks https or http, and hands each candidate URL to coreDetectServerType. That method runs the
 * probes in a fixed order: PNAgent config, then the access gateway variants (https only), then
 * account service and store discovery, then the Web Interface login pages. Later stages mostly run
 * only while the type is still UNKNOWN. Each probe sends its own GET through the caller's
 * HttpClient, and the CancelQueryCallback is polled between probes so a cancelled caller skips the
 * requests still to come.
 */
package com.pelvaro.client.validator;

import android.util.Log;

import com.pelvaro.client.deliveryservices.accountservices.AccountServicesUtility;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesAutoDetection;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesAutoDetectionResult;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreInformation;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.httputilities.HttpResponseBuilder;
import com.pelvaro.client.httputilities.SafeResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownServiceException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;

/**
 * All members are static and no field changes, so separate validations share nothing except the
 * HttpClient each caller passes in.
 */
public class AccountValidator {
	
	/**
	 * Get delivery services type by specified address.
	 * @param address to attempt validation
	 * @param httpClient HttpClient to use
	 * @param cancelQueryCallback An implemented callback to respond to a canceled query
	 * @return ValidationResult, UNKNOWN if the address could not be parsed, or null if no URL could be built
	 */
	public static ValidationResult validateAddress(String address, HttpClient httpClient, CancelQueryCallback cancelQueryCallback) {
		// Used as the log tag for this method's messages.
		String intLogPrefix = "validateAddress";
        ValidationResult result = null;
		address = address.trim();
		try {
			// "https" and -1 are passed to addressToUrl for addresses that lack them; if it yields
			// null, result stays null and the method returns null.
			URL url = HttpClientHelper.addressToUrl(address, "https", -1);
            if (url != null)
            {
                if (isProtocolSpecified(address))                // if protocol was specified, don't auto-detect
                {
                    Log.d(intLogPrefix, "Protocol specified was " + url.getProtocol() + " - only looking for this protocol");

                    result = coreDetectServerType(url, httpClient, cancelQueryCallback);
                }
                else
                {
                    result = coreDetectServerType(url, httpClient, cancelQueryCallback);
                    // Any type other than UNKNOWN found over https is kept; the plain http pass
                    // runs only on a full miss and only if the caller has not cancelled.
                    if (UNKNOWN == result.serverType && !cancelQueryCallback.isTaskCancelled())		// if failed, try plain http
                    {
                        Log.d(intLogPrefix, "Found no valid sites using https, trying http");
                        result = coreDetectServerType(convertUrlToHttp(url), httpClient, cancelQueryCallback);
                    }
                }
            }
		} catch (URISyntaxException e)
		{
			// Both handlers force UNKNOWN. They keep the url and store data of the https pass only
			// if that pass already finished, which happens when the http conversion throws;
			// otherwise the fields are null.
			if (result == null)
				result = new ValidationResult(AccountValidator.UNKNOWN, null, null);
			else
				result = new ValidationResult(AccountValidator.UNKNOWN, result.url, result.dsStoreInformation);
		} catch (MalformedURLException e)
		{
			if (result == null)
				result = new ValidationResult(AccountValidator.UNKNOWN, null, null);
			else
				result = new ValidationResult(AccountValidator.UNKNOWN, result.url, result.dsStoreInformation);
		}
        return result;
	}

    // The user specified a protocol if the address begins with http:// or https://
    private static boolean isProtocolSpecified(String validUrl)
    {
        return (validUrl.startsWith("http://") || validUrl.startsWith("https://"));
    }

    private static URL convertUrlToHttp(URL url) throws MalformedURLException {
        // Rebuilt from host, port and path only, so any query or fragment is dropped, and an
        // explicit port carries over unchanged: a URL on port 8443 is retried as http on 8443,
        // while -1 keeps the default port.
        url = new URL("http", url.getHost(), url.getPort(), url.getPath());
        return url;
    }

    /**
     * Get delivery services type by specified url.
     * @return ValidationResult holding one of the server type constants of this class
     */
    private static ValidationResult coreDetectServerType(URL url, HttpClient httpClient, CancelQueryCallback cancelQueryCallback) throws URISyntaxException
    {
		// Stays null unless the store discovery step runs; it is handed to the result as
		// dsStoreInformation.
		DeliveryServicesAutoDetectionResult dsDetectionResult = null;
        int serverType = UNKNOWN;
		// Gateway probes below run only for https URLs; an http URL goes from the PNAgent check
		// straight to the store and Web Interface checks.
		boolean bHttps = "https".equals(url.getProtocol());

		// verify whether server is valid pnagent server
		if (isValidPnAgentServer(url, httpClient))
			serverType = PNAGENT;
		else if (bHttps && !cancelQueryCallback.isTaskCancelled())  // rule out using external access gateway
        {
			if (isValidPnAgentServer(url, httpClient))
				serverType = PNAGENT;

            if (serverType == UNKNOWN && !cancelQueryCallback.isTaskCancelled())  // rule out invalid pnagent - accessing through access gateway
                serverType = getAccessGatewaySite(url, httpClient, cancelQueryCallback);
		}

        // verify whether server is valid Delivery Services or Storefront server
        if ((serverType == UNKNOWN || serverType == PNAGENT) && !cancelQueryCallback.isTaskCancelled())
		{
            if (isSFAccountService(url, httpClient))
            	serverType = DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE;
            else if (!cancelQueryCallback.isTaskCancelled())   // probe for storefront when no account service was found
            {
                dsDetectionResult = DeliveryServicesAutoDetection.getStorefrontStoreInformation(httpClient, url);
                // Only the first discovered store decides the type; with no stores the type stays
                // PNAGENT or UNKNOWN.
                if (dsDetectionResult.stores.size() > 0)
                {
                    StoreInformation store = dsDetectionResult.stores.get(0);
                    if (store.hasWebUI)
                    {
                        serverType = WEBUI_STORE;
                        // The returned URL becomes the store's own address, so the caller connects
                        // there rather than to the typed address.
                        url = store.storeAddress;
                    }
                    else
                        serverType = DELIVERY_SERVICES;
                }
            }
        }

		// verify whether server is valid Web Interface server
        if (serverType == UNKNOWN && !cancelQueryCallback.isTaskCancelled())
		{
            // The Web Interface probe may report a different URL (the login page, or wherever a
            // 301 led), which replaces url only when a type was found.
            WIAutoDetectionResult wiDetectionResult = getWebInterfaceServerType(url, httpClient, cancelQueryCallback);
            serverType = wiDetectionResult.serverType;
            if (serverType != AccountValidator.UNKNOWN && wiDetectionResult.wiUrl != null)
                url = wiDetectionResult.wiUrl;
		}

        // url here may be the typed address, a store address or a Web Interface address, depending
        // on which stage matched.
        ValidationResult result = new ValidationResult(serverType, url, dsDetectionResult);
        Log.d("coreDetectServerType", "Returning server type = " + result.serverType + " at url = " + url.toExternalForm());

        return result;
    }
    
    /**
     * Wraps the account service check so that every exception it catches becomes false; an
     * IOException is read as the endpoint being absent, and the other exceptions as a malformed
     * answer.
     */
    private static boolean isSFAccountService(URL url, HttpClient httpclient) {
    	boolean result = false;
    	try {
	    	result = AccountServicesUtility.isSFAccountService(httpclient, url);
    	} catch (IllegalArgumentException e)
    	{
			e.printStackTrace();
    	} catch (ClientProtocolException e)
    	{
			e.printStackTrace();
    	} catch(IOException e)
    	{
    		Log.d("getDeliveryServicesType", "This is not a DS with account service as the account service endpoint was not found on the server");
    	} catch (DeliveryServicesException e)
    	{
    		Log.d("getDeliveryServicesType", "This is not a proper DS with account service. The account service returned an invalid challenge");
			e.printStackTrace();
    	} catch (URISyntaxException e)
		{
			Log.d("getDeliveryServicesType", "This is not a proper DS with account service. The account service returned an invalid challenge");
			e.printStackTrace();
		}

    	return result;
    }

    /**
     * @return One of the ACCESS_GATEWAY_ server types, or UNKNOWN
     */
    private static int getAccessGatewaySite(URL url, HttpClient httpClient, CancelQueryCallback cancelQueryCallback) throws URISyntaxException
    {
        // Stays UNKNOWN when no gateway test matches or the caller cancels.
        int serverType = UNKNOWN;
        // The EE test runs first. If it matches but the discover endpoint is not an account
        // service, control falls through to the AE and SE tests below.
        if (isAccessGatewayEE(url, httpClient))
        {
            try
            {
                HttpResponseBuilder responseBuilder = new HttpResponseBuilder(httpClient)
                        .setAddress(url.toExternalForm());
                responseBuilder.replacePath("/AGServices/discover");
                // isAGAccountService needs a 403 with the session-expired header set to "true"
                // before the auth type is read from the /vpn page.
                if (isAGAccountService(responseBuilder.call()))
                {
                    responseBuilder.replacePath("/vpn/index.html");         // we have to redirect from /AGServices to /vpn anyways.
                    // getAGServiceAuthType returns 1 or 3 for a recognised pwcount cookie and -1
                    // otherwise, so a missing cookie or a non-200 page gives plain
                    // ACCESS_GATEWAY_EE.
                    switch (getAGServiceAuthType(responseBuilder.call(), responseBuilder.toString()))
                    {
                        case 1:
                            return ACCESS_GATEWAY_EE_DOMAIN_ONLY_WITH_ACCOUNT_SERVICE;
                        case 3:
                            return ACCESS_GATEWAY_EE_DOMAIN_RSA_WITH_ACCOUNT_SERVICE;
                        default:
                            return ACCESS_GATEWAY_EE;
                    }
                }
            }
            catch (IOException e) {
                Log.d("getAccessGatewaySite", "An old AGEE without account service is detected");
                return serverType;
            }
        }

        // AE is tested before SE, and each test first checks for cancellation, so a cancelled
        // caller gets UNKNOWN without these two requests.
        if (!cancelQueryCallback.isTaskCancelled() && isAccessGatewayAE(url, httpClient))
            serverType = ACCESS_GATEWAY_AE;
        else if (!cancelQueryCallback.isTaskCancelled() && isAccessGatewaySE(url, httpClient))
            serverType = ACCESS_GATEWAY_SE;
        return serverType;
    }
    
    /**
     * Appended to the URL by isAccessGatewayEE unless the URL already contains it; the page body
     * must then contain the validation text.
     */
    private static final String AGEE_URL_SUFFIX = "/vpn";
    private static final String AGEE_RESPONSE_VALIDATION_TEXT = "/vpn/";

    /**
     * Returns true if the response is an HTTP 403 carrying X-Citrix-Session-Expired: true
     */
    public static boolean isAGAccountService(HttpResponse response) throws IOException {
        // Read before the try, so the finally block below still releases the body on each return
        // path.
        int responseCode = response.getStatusLine().getStatusCode();
        try {
            if (responseCode != HttpStatus.SC_FORBIDDEN) {
                Log.e("isAGAccountService", "Received unexpected HTTP " + responseCode + " response");
                return false;
            }
            Log.d("isAGAccountService", "Received HTTP 403 response. This might be an AG Account Service address");
            Header expiredHeader = response.getFirstHeader("X-Citrix-Session-Expired");
            if (expiredHeader == null)
                return false;
            String expiredHeaderValue = response.getFirstHeader("X-Citrix-Session-Expired").getValue();
            if (expiredHeaderValue == null || !"true".equalsIgnoreCase(expiredHeaderValue))
                return false;

            Log.d("isAGAccountService", "This is an AG Account Service address");
            return true;
        } finally {
            // Consuming the entity lets the HttpClient reuse the connection for the next request
            // of the same builder.
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        }

    }

        /**
         * Discovers and returns the auth type of the access gateway server.
         * Use only after determining that this is indeed an access gateway account service
         *
         * @throws UnknownServiceException Thrown on an invalid auth type
         * @return -1 : error or no pwcount cookie
         *          1 : Domain only authentication
         *          3 : Dual authentication
         */
    public static int getAGServiceAuthType(HttpResponse response, String requestUriStr) throws IOException
    {
        try
        {
            // A non-200 answer gives -1, which the caller maps to plain ACCESS_GATEWAY_EE.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200)
            {
                Log.e("getAGServiceAuthType",
                        "Request to " + requestUriStr + " returned status code " + statusCode + " defaulting to single auth");
                return -1;
            }

            String strPwCount = null;

            // Every element of every Set-Cookie header is scanned, so if pwcount appears more than
            // once, the last value seen wins.
            Header[] setCookieHeaders = response.getHeaders("Set-Cookie");
            if (setCookieHeaders != null)
            {
                for (Header setCookieHeader : setCookieHeaders)
                {
                    HeaderElement[] elements = setCookieHeader.getElements();
                    if (elements != null)
                    {
                        for (HeaderElement element: elements)
                        {
                            if (element.getName().equalsIgnoreCase(AGEE_AUTH_COOKIE_KEY))
                                strPwCount = element.getValue().trim();
                        }
                    }
                }
            }

            // pwcount "0" maps to 1 (domain only) and "2" maps to 3 (dual); any other value
            // throws, and the caller turns that into UNKNOWN.
            if (strPwCount == null)
                return -1;
            else if (AGEE_AUTH_COOKIE_DOMAIN_ONLY.equals(strPwCount))
            {
                Log.d("getAGServiceAuthType", "Domain only authentication is in use on this gateway");
                return AGEE_AUTH_TYPE_DOMAIN_ONLY;
            }
            else if (AGEE_AUTH_COOKIE_DUAL.equals(strPwCount))
            {
                Log.d("getAGServiceAuthType", "Dual authentication is in use on this gateway");
                return AGEE_AUTH_TYPE_DUAL;
            }
            else
                throw new UnknownServiceException("Invalid auth type found");
        }
        finally
        {
            // Runs on the exception path too, so the body is released even when the auth type is
            // rejected.
            final HttpEntity entity = response.getEntity();
            if (entity != null)
                entity.consumeContent();
        }
    }
    
    /**
     * The SE suffix "/" is always present in a URL's external form, so nothing is appended and the
     * URL is requested as given.
     */
    private static boolean isAccessGatewaySE(URL url, HttpClient httpClient) {
        boolean bAgSE = isAccessGateway(url, AGSE_URL_SUFFIX, AGSE_RESPONSE_VALIDATION_TEXT, null, httpClient);
        return bAgSE;
    }
    
    private static boolean isAccessGatewayAE(URL url, HttpClient httpClient) {
        // The AE probe sends an image Accept header; the other two gateway probes send none.
        BasicHeader header = new BasicHeader("accept", "image/png,image/*");
        boolean bAgAE = isAccessGateway(url, AGAE_URL_SUFFIX, AGAE_RESPONSE_VALIDATION_TEXT, header, httpClient);
        return bAgAE;
    }
    
    private static boolean isAccessGatewayEE(URL url, HttpClient httpClient) {
        boolean bAgEE = isAccessGateway(url, AGEE_URL_SUFFIX, AGEE_RESPONSE_VALIDATION_TEXT, null, httpClient);
        return bAgEE;
    }

    private static boolean isAccessGateway(URL url, String urlSuffix, String validationString, BasicHeader header, HttpClient httpClient) {
        boolean bResult = false;
        try {
            // The suffix is appended only if the whole external form does not already contain it:
            // an address ending at the host name gets "/vpn" added, while one whose path already
            // includes "/vpn" is requested unchanged.
            if (urlSuffix != null && !"".equals(urlSuffix)) {
                if (!url.toExternalForm().contains(urlSuffix)) {
                    String address = url.toExternalForm() + urlSuffix;
                    url = new URL(address);
                }
            }
        
            HttpGet httpget = new HttpGet(url.toExternalForm());
            if (header != null)
                httpget.addHeader(header);

            // The HttpClient follows redirects itself here, so the body tested is that of the
            // final page.
            HttpClientParams.setRedirecting(httpget.getParams(), true);
            HttpResponse response = httpClient.execute(httpget);
            @SuppressWarnings("unchecked")
            ResponseHandler<String> responseHandler = new SafeResponseHandler<String>(new BasicResponseHandler());
            // Any IOException from the request or the handler leaves bResult false, so a failed or
            // refused request counts as "not this gateway".
            String responseBody = responseHandler.handleResponse(response);
            if (responseBody.contains(validationString))
                bResult = true;	
        } catch (MalformedURLException e) {
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
        return bResult; 
    }
    
    /**
     * The probe matches only if this closing tag appears somewhere in the response body.
     */
    private static final String PNAGENT_XML_NODE = "</PNAgent_Configuration>"; 
    private static boolean isValidPnAgentServer(URL url, HttpClient httpClient)
    {
    	// Todo: support proxy
    	
    	String path = url.getPath();
    	
    	// Only an empty path is replaced with the default config path; an address with any path,
    	// even "/", is fetched as typed.
    	if (null == path || path.equals("")) {
    	    try {
                url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/citrix/pnagent/config.xml");
    	    } catch (MalformedURLException e) {
    	        // The URL being rebuilt already parsed, so a failure here is a programming error
    	        // rather than a failed probe, and it is raised instead of being reported as false.
    	        throw new AssertionError("Logic error: PNAgent path suffix '/citrix/pnagent/config.xml' is invalid: " + e.getMessage());
    	    }
    	}
    	
        HttpGet httpget = new HttpGet(url.toExternalForm());
        
        // Enable redirect
        HttpClientParams.setRedirecting(httpget.getParams(), true);
        
        try {
        	HttpResponse response = httpClient.execute(httpget);
        	
        	// A 200 with no entity falls through to false; a non-200 answer has its body consumed
        	// before false is returned.
        	if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
        		HttpEntity entity = response.getEntity();
        		if (entity != null) {
        			InputStream inputStream = entity.getContent();
        			
        			boolean match = streamContainsString(inputStream, PNAGENT_XML_NODE);
        			
        			inputStream.close();
        			
        			return match;
        		}
        	}        
        	else {
        		consumeResponseContent(response);
        	}
        	
		} catch (IOException e) {
			// Do nothing
		}        
        
        return false;
    }

    /**
     * Limits how many 301 hops isValidWIServerCore follows by hand.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final String LocationHeaderName = "Location";

    /**
     *
     * @throws IOException On failure
     */
    private static void consumeResponseContent(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity != null)
        	entity.consumeContent();
    }

    /**
     * Returns the URL at which Web Interface was recognised, which after 301 hops may differ from
     * the input, or null on no match or any I/O or URL error.
     */
    private static URL isValidWIServerCore(URL url, String path, String subpath,
                                           HttpClient httpClient)
    {
    	final String intLogPrefix = "isValidWIServerCore";

        // Todo: support proxy
        
        boolean bResult = false;
        
        String urlPath = url.getPath();
        try {
        	// An empty path is replaced with the given login path; an address with a path is
        	// probed as typed.
        	if ("".equals(urlPath))
        		url = new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
        	
        	int redirects = 0;
        	int statusCode;

        	// Loops only on 301: for example, five 301 answers in a row raise redirects to 5 and
        	// stop the loop, so at most six requests are made before giving up.
        	do
        	{
                HttpGet httpGet = new HttpGet(url.toExternalForm());

                // Enable redirects automatically
                HttpParams params = httpGet.getParams();
                HttpClientParams.setRedirecting(params, true);

                HttpResponse response = httpClient.execute(httpGet);
                statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode)
                {
                    case HttpStatus.SC_OK: {

                        final HttpEntity entity = response.getEntity();
                        if (entity != null)
                        {
                            // 200 Ok
                            InputStream inputStream = entity.getContent();

                            // On a 200, the body only needs to contain the subpath text, for
                            // example "auth/".
                            if (streamContainsString(inputStream, subpath))
                                bResult = true;

                            inputStream.close();
                        }
                        break;
                    }

                    case HttpStatus.SC_MOVED_PERMANENTLY:

                        redirects++;        // 301
                        Header locationHeader = response.getFirstHeader(LocationHeaderName);           // 301 redirect
                        if (locationHeader != null)
                        {
                            String location = locationHeader.getValue();
                            Log.d(intLogPrefix, "Received 301 redirect to location = " + location);
                            // A relative Location value throws MalformedURLException here, which
                            // is caught below and gives null.
                            url = new URL(location);
                        }
                        else
                        {
                            Log.d(intLogPrefix, "Received 301 redirect with no Location header");
                            // Setting the counter to the cap makes the loop condition fail after
                            // this response is consumed.
                            redirects = MAX_REDIRECTS;
                        }
                        break;

                    // A 302 redirect to a silent detection page means this is Web Interface

                    case HttpStatus.SC_MOVED_TEMPORARILY:           // 302 redirect
                        locationHeader = response.getFirstHeader(LocationHeaderName);
                        if (locationHeader != null)
                        {
                            String location = locationHeader.getValue();
                            Log.d(intLogPrefix, "Received 302 redirect to location " + location);

                            // Only these exact relative paths, ignoring case, count; a Location
                            // that gives a full URL to the same page does not match.
                            if ("/Citrix/DesktopWeb/auth/silentDetection.aspx".equalsIgnoreCase(location) ||
                                "/Citrix/XenApp/auth/silentDetection.aspx".equalsIgnoreCase(location))
                            {
                                Log.d(intLogPrefix, "Found redirect to silent detection page - this looks like Web Interface");
                                bResult = true;
                            }
                        }
                        break;

                }

                // Make sure content is consumed
                consumeResponseContent(response);
            }
            while (HttpStatus.SC_MOVED_PERMANENTLY == statusCode && redirects < MAX_REDIRECTS);
        } catch (MalformedURLException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        
        // bResult is set only by a matching 200 body or a silent detection 302, so any other final
        // status gives null.
        return bResult ? url : null;
    }
    
    /**
     * Reads the whole stream and joins lines without separators, so a target split across a line
     * break still matches; bytes are decoded with the platform default charset, closing the reader
     * closes the stream, and an IOException gives false.
     */
    private static boolean streamContainsString(InputStream inputStream, String stringToFind) {
    	boolean bResult = false;
        
    	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
			while ((line = br.readLine()) != null) {
			   sb.append(line);
			}
	        br.close();
	        if (sb.toString().contains(stringToFind))
	            bResult = true;
		} catch (IOException e) {
		}
        
        return bResult;
    }

    private static WIAutoDetectionResult getWebInterfaceServerType(URL url, HttpClient httpClient, CancelQueryCallback cancelQueryCallback)
    {
        WIAutoDetectionResult result = new WIAutoDetectionResult();
        // The XENAPP_WI_PATH probe runs first; the XENDESKTOP_WI_PATH probe runs only if that
        // misses and the caller has not cancelled.
        URL wiUrl = isValidWIServerCore(url, XENAPP_WI_PATH, XENAPP_WI_SUBPATH, httpClient);
        if (wiUrl != null)
        {
            result.serverType = WEB_INTERFACE_XEN_APP;
            result.wiUrl = wiUrl;
        }
        else if (!cancelQueryCallback.isTaskCancelled())
        {
            wiUrl = isValidWIServerCore(url, XENDESKTOP_WI_PATH, XENDESKTOP_WI_SUBPATH, httpClient);
            if (wiUrl != null)
            {
                result.serverType = WEB_INTERFACE_XEN_DESKTOP;
                result.wiUrl = wiUrl;
            }
        }
        return result;
    }

    /**
     * These two values are the ones getAGServiceAuthType returns and the cases matched in
     * getAccessGatewaySite.
     */
    private static final int AGEE_AUTH_TYPE_DOMAIN_ONLY = 1;
    private static final int AGEE_AUTH_TYPE_DUAL = 3;
    private static final String AGEE_AUTH_COOKIE_KEY = "pwcount";
    private static final String AGEE_AUTH_COOKIE_DOMAIN_ONLY = "0";
    private static final String AGEE_AUTH_COOKIE_DUAL = "2";
    
    private static final String AGAE_URL_SUFFIX = "/CitrixLogonPoint";
    private static final String AGAE_RESPONSE_VALIDATION_TEXT = "ctl07$PRIMARY_USERNAME";

    private static final String AGSE_URL_SUFFIX = "/";
    private static final String AGSE_RESPONSE_VALIDATION_TEXT = "bottomPane";
    
    private static final String XENAPP_SILENTDETECTIONPATH = "/Citrix/XenApp/auth/silentDetection.aspx";
    private static final String XENDESKTOP_SILENTDETECTIONPATH = "/Citrix/DesktopWeb/auth/silentDetection.aspx";
    private static final String XENAPP_WI_PATH = "/Citrix/XenApp/auth/login.aspx";
    private static final String XENDESKTOP_WI_PATH = "/Citrix/DesktopWeb/auth/login.aspx";
    private static final String XENAPP_WI_SUBPATH = "auth/";
    private static final String XENDESKTOP_WI_SUBPATH = "auth/";
    /**
     * Public server-type codes carried in ValidationResult.serverType; the numbering has gaps, so
     * compare against the constants rather than ranges.
     */
    public static final int WEB_INTERFACE_XEN_APP = 0;
    public static final int WEB_INTERFACE_XEN_DESKTOP = 1;
    public static final int XEN_DESKTOP = 2;
    public static final int XEN_APP = 3;
    public static final int ACCESS_GATEWAY_SE = 4;
    public static final int ACCESS_GATEWAY_AE = 5;
    public static final int ACCESS_GATEWAY_EE = 6;
    public static final int ACCESS_GATEWAY_UNKNOWN_TYPE = 7;
    public static final int PNAGENT = 8;
    public static final int UNKNOWN = 9;
    public static final int XD_PNA = 11; //XD PNA
    public static final int ACCESS_GATEWAY_5 = 12;
    public static final int DELIVERY_SERVICES = 14; //STOREFRONT
    public static final int DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE = 15;
    public static final int ACCESS_GATEWAY_EE_DOMAIN_ONLY_WITH_ACCOUNT_SERVICE = 16; //AGEE DOMAIN ONLY
    public static final int ACCESS_GATEWAY_EE_DOMAIN_RSA_WITH_ACCOUNT_SERVICE = 17; //AGEE DUAL AUTH
    public static final int WEBUI_STORE = 19; //STORE WITH WEB UI
    
    /**
     * Polled only between probes; a request already in flight is not interrupted, so cancellation
     * takes effect once it returns.
     */
    public interface CancelQueryCallback
    {
        public boolean isTaskCancelled();
    }
}
