/*
 * Requests a SAML token for a data service with an HTTP GET and records the outcome in a result
 * object that the caller supplies. getDataSAMLToken picks the address and headers first. When
 * agAuthInfo reports a gateway, it rewrites the URL and starts from the gateway headers, and it
 * adds a device-id header whenever one is given. It then sends the request through the HttpClient
 * held by this instance and branches on the status code. A 200 body goes to DataSSOResourceParser,
 * a 401 records a parsed challenge, and every other code throws.
 */
package com.pelvaro.client.deliveryservices.dataservices;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.Util;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.deliveryservices.dataservices.parser.DataSSOResourceParser;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

@SuppressWarnings (
{
    "unused", "unchecked"
})
public class DataClient
    {
        
        /** The HTTP Client which will be used for all requests from this DataClient object */
        private HttpClient m_httpClient;
        
        // Header that carries a non-empty deviceId, on both the gateway path and the direct path.
        private static final String DEVICE_ID_HEADER = "X-Citrix-ShareFile-Device-Id";

        public static final String SHAREFILE_SAML = "ShareFile_SAML";

        public DataClient(HttpClient httpClient)
            {
                m_httpClient = httpClient;
            }

        // Returns true only for a 200 response whose content stream is non-null. A false return
        // means either a 401, whose challenge and status are written into taskResultOut, or a 200
        // with no content stream. Any other status consumes the body and throws
        // DeliveryServicesException with StatusDataSSOInvalidSAMLResponse.
        public boolean getDataSAMLToken(String requestUri, String storeFrontToken, AGAuthenticationInfo agAuthInfo, String deviceId, DataSAMLtokenGetTaskResult taskResultOut)
            throws ClientProtocolException, IllegalStateException, IOException, URISyntaxException, DeliveryServicesException, ParserConfigurationException, SAXException
            {
                String TAG = "DataClient::getDataSAMLToken";
            	boolean bDataService = false;
            	
                // finalUrl changes only on the gateway path; requestUri itself is kept for
                // building the 401 challenge below.
                String finalUrl = requestUri;
                UrlRewriter urlRewriter;
                // Stays null when there is no gateway and deviceId is null or empty, so the
                // request then carries no extra headers.
                Map<String, String> headers = null;

                // If using Access Gateway, translate the URL.
                if (agAuthInfo.bUsingAG)
                    {
                        urlRewriter = agAuthInfo.urlRewriter;
                        // The gateway's rewriter produces the address that is actually requested
                        // and logged.
                        finalUrl = urlRewriter.translateUrl(new URL(requestUri)).toExternalForm();

                        Log.d(TAG, "data URL while using AG =" + finalUrl);

                        // On this path the device id is added to the map returned by getAGHeaders,
                        // next to the gateway headers.
                        headers = agAuthInfo.getAGHeaders();

                        if (!Util.isNullOrEmptyString(deviceId))
                        	{
                        	headers.put(DEVICE_ID_HEADER, deviceId);
                        	Log.d(TAG, "Adding deviceId as header");
                        	}
                    }
                else
                	{
                    if (!Util.isNullOrEmptyString(deviceId))
                    	{
                    	// Capacity 1 because the device id is the only header sent on the direct
                    	// path.
                    	headers = new HashMap<String, String>(1);
                    	headers.put(DEVICE_ID_HEADER, deviceId);
                    	Log.d(TAG, "Adding deviceId as header");
                    	}
                	}
                
                HttpRequestParameters requestParams = new HttpRequestParameters(null, null, headers);

                // The token argument is handed to the helper together with the final URL and the
                // headers.
                HttpResponse response = HttpHelpers.ReceiveHttpGetResponse(m_httpClient, finalUrl, storeFrontToken, requestParams, null);

                StatusLine sl = response.getStatusLine();
                int httpStatus = sl.getStatusCode();
                HttpEntity entity = response.getEntity();

                switch (httpStatus)
                    {
                        case HttpStatus.SC_OK:
                            Log.d(TAG, "Received HTTP 200 response for request for " + finalUrl);
                            
                            InputStream iStream = entity.getContent();
                            
                            if(iStream != null)
                            {
                            	// The parser copies status, subdomain, token and email fields into
                            	// taskResultOut. Fields it does not declare, such as Challenge and
                            	// asyncTaskResult, keep their values.
                            	DataSSOResourceParser.parseDataSSOresultXMLforSaml(iStream, taskResultOut);
                            	Log.d(TAG, "Received result from the parser.");
                            	bDataService = true;
                            	iStream.close();
                            }
                            break;
                        case HttpStatus.SC_UNAUTHORIZED:
                        	Log.e(TAG, "Received HTTP 401 challenge response for request for " + finalUrl);
                        	// The challenge is parsed against the original requestUri, not the
                        	// gateway-translated finalUrl.
                        	taskResultOut.Challenge = CitrixAuthChallenge.Parse(response, new URI(requestUri));
                        	// This status is what lets callers tell a challenge apart from the
                        	// other false return.
                        	taskResultOut.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
                        	break;
                        default:
                            Log.e(TAG, "Received HTTP " + httpStatus + " response to request for " + finalUrl);
                            // The body is consumed before the throw so that the entity's resources
                            // are released.
                            entity.consumeContent();
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
                    }
                // Reached only by the 200 and 401 branches; the default branch has already thrown.
                entity.consumeContent();
                return bDataService;
            }
    }
