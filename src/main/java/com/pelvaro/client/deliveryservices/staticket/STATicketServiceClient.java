/*
 * Requests a ticket from a ticket service over HTTP POST and turns the reply into a
 * DSSTATicketResult or an exception. The service URL is first translated using agAuthInfo, and the
 * request carries the session cookie, the StoreFront headers and the app ID header. The status
 * code picks the outcome: 200 stores the body as the token, 401 stores a parsed authentication
 * challenge, 404 marks the application as removed, and 403 or any other code throws. Every branch
 * consumes the response entity so the HTTP client can release the connection.
 */
package com.pelvaro.client.deliveryservices.staticket;

import android.util.Log;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSTATicketResult;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public class STATicketServiceClient
{
    /**
     * Carries the appId argument on each ticket request.
     */
    public static final String CITRIX_APP_ID_HEADER_KEY = "X-Citrix-AppID";
    
    public static DSSTATicketResult GetSTATicket(    String staTicketServiceUrl, 
                                                    HttpClient httpClient, 
                                                    String sessionCookie, 
                                                    String appId, 
                                                    String deviceId, 
                                                    AGAuthenticationInfo agAuthInfo) 
                        throws ClientProtocolException, IllegalStateException, IOException, 
                                TransformerException, ParserConfigurationException, 
                                DeliveryServicesException, URISyntaxException
    {
        DSSTATicketResult result = new DSSTATicketResult();

        String translatedSTATicketServiceUrl =
                StoreFrontUtilities.getTranslatedUrl(staTicketServiceUrl, agAuthInfo);
        Map<String, String> headers = StoreFrontUtilities.getHeaders(agAuthInfo, deviceId);
        // Added to the map that getHeaders returns, after it is built, so the request sends it
        // alongside the standard headers.
        headers.put(CITRIX_APP_ID_HEADER_KEY, appId);
        Log.d("STATicketServiceClient::GetSTATicket", "STATicketServiceURL="
                + translatedSTATicketServiceUrl);

        HttpResponse response = 
                HttpHelpers.ReceiveHttpPostResponseStringData(
                        httpClient, translatedSTATicketServiceUrl, sessionCookie, 
                        new HttpRequestParameters(null, null, headers), null);

        int responseStatusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        
        switch (responseStatusCode)
        {
        case 200:
            Log.d("STATicketServiceClient::GetSTATicket", "Received HTTP 200 response with resources");

            InputStream is = entity.getContent();
            // The whole response body, read as one string, is the ticket token handed back to the
            // caller.
            result.m_token = CtxIoUtils.toString(is);
            entity.consumeContent();

            break;
        case 401:
            Log.d("STATicketServiceClient::GetSTATicket", "Received HTTP 401 challenge response");
            
            // Parse the challenge.
            result.Challenge = CitrixAuthChallenge.Parse(response, new URI(staTicketServiceUrl));
            // Tells the caller that a challenge came back instead of a token; m_token is not set
            // on this path.
            result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
            // Must consume the response entity!
            entity.consumeContent();
            break;
        case 403:
            Log.e("STATicketServiceClient::GetSTATicket",
                            "Received 403 response");
            // Consumed before the throw, because no result leaves this method to release it later.
            entity.consumeContent();
            throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(
                    response, AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
        case 404:
            Log.e("STATicketServiceClient::GetSTATicket", "Received HTTP 404 response");
            
            // Must consume the response entity!
            entity.consumeContent();
            // A 404 is not an error here: the method returns normally with a status saying the
            // application was removed.
            result.asyncTaskResult = AsyncTaskStatus.StatusApplicationRemoved;
            break;
        default:
            Log.e("STATicketServiceClient::GetSTATicket",
                    "Received unexpected HTTP " + responseStatusCode + " response");
            
            // Must consume the response entity!
            entity.consumeContent();
            
            // Any other status, including other 2xx or 3xx codes, is reported as an unexpected
            // resources response.
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
        }

        // Reached only after a 200, 401 or 404 response.
        return result;
    }
}
