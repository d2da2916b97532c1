/*
 * Fetches one app's policy document from a policy service and turns the HTTP reply into a
 * DSPoliciesResult or a DeliveryServicesException. GetPolicy builds the per-app URL with
 * AppendAppID and passes it through the gateway URL translation. It then sends a GET with the
 * session cookie and request headers and branches on the status code. For a 200 it checks the
 * device-state header, then the app-state header, then the Content-Type, in that order. Only when
 * all three pass is the response body handed to the result unread. Every other branch consumes the
 * body so the connection is released.
 */
package com.pelvaro.client.deliveryservices.policies;

import android.util.Log;

import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSPoliciesResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult.AppState;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult.DeviceState;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

public class PolicyServiceClient
{
	/**
	 * Matched as a prefix of the Content-Type value, so a header with parameters appended, such as
	 * ";charset=utf-8", is still accepted.
	 */
	private static final String POLICIES_XML_FORMAT_CONTENT_TYPE = "application/vnd.citrix.policies+xml";
	private static final String TAG = PolicyServiceClient.class.getSimpleName();
    /**
     * Charset passed to URLEncoder when the app id is percent-encoded into the URL path.
     */
    private static final String URL_ENCODER_CHARSET_NAME = "UTF-8";
    
    /**
     * Returns a result for 200, 404 and 401 replies; 403 and every other status throw after the
     * body is consumed. On a fully accepted 200 the entity is stored unread in the result, so the
     * caller is responsible for reading or consuming it.
     */
    public static DSPoliciesResult GetPolicy(String policyServiceUrl, HttpClient httpClient, String sessionCookie, 
    		String appId, String deviceId, AGAuthenticationInfo agAuthenticationInfo)
    		throws ClientProtocolException, IOException, URISyntaxException, IllegalStateException, SAXException, ParserConfigurationException, XPathExpressionException, DeliveryServicesException
	    {
	        DSPoliciesResult dsPoliciesResult = new DSPoliciesResult();
	        // Example: base ".../policies" and app id "My App" give ".../policies/My%20App".
	        String policyUrl = AppendAppID(policyServiceUrl, appId);
	        
	        // Translation runs on the full per-app URL, while the untranslated policyServiceUrl is
	        // kept and later used as the base URI for a 401 challenge.
	        policyUrl =  StoreFrontUtilities.getTranslatedUrl(policyUrl, agAuthenticationInfo);
	        
	        Map<String, String> headers = StoreFrontUtilities.getHeaders(agAuthenticationInfo, deviceId);
            // No query parameters or body are sent; the only per-request data are the cookie and
            // the headers built from the gateway info and device id.
            HttpResponse dsHttpResponse = HttpHelpers.ReceiveHttpGetResponse(httpClient, policyUrl, sessionCookie, 
            		new HttpRequestParameters(null, null, headers), null);
	            
            int dsResponseStatusCode = dsHttpResponse.getStatusLine().getStatusCode();
            HttpEntity httpEntity = dsHttpResponse.getEntity();
            switch (dsResponseStatusCode)
	        {
	            case HttpStatus.SC_OK:
	            {
	                Log.d(TAG + "::GetPolicy", "Received HTTP 200 response with resources");
	                // A missing device-state header counts as OK, so only an explicit non-OK state
	                // from the server blocks the app.
	                Header headerDeviceState = dsHttpResponse.getFirstHeader("X-Citrix-Device-State");
	                if (headerDeviceState == null)
	                	dsPoliciesResult.deviceAndAppState.deviceState = DeviceState.OK;
	                else 
	                	dsPoliciesResult.deviceAndAppState.deviceState = DeviceManagementUtility.getDeviceState(headerDeviceState);
	                // App state is examined only for an OK device, so a bad device state always
	                // wins over any app state.
	                if (dsPoliciesResult.deviceAndAppState.deviceState == DeviceState.OK)
	                {
	                    Header headerAppState = dsHttpResponse.getFirstHeader("X-Citrix-App-State");
	                    // As with the device state, a missing app-state header defaults to
	                    // enabled.
	                    if (headerAppState == null)
	                    	dsPoliciesResult.deviceAndAppState.appState = AppState.Enable;
	                    else
	                    	dsPoliciesResult.deviceAndAppState.appState = DeviceManagementUtility.getAppState(headerAppState);
	                    if (dsPoliciesResult.deviceAndAppState.appState == AppState.Enable)					
	    	                {
	    	                    String contentTypeAsString = null;
	    	                    Header contentTypeHeader = dsHttpResponse.getFirstHeader("Content-Type");
	    	                    if (contentTypeHeader != null)
	    	                    {
	    	                        contentTypeAsString = contentTypeHeader.getValue();
	    	                    }

	    	                    // A missing Content-Type is treated the same as a wrong one and
	    	                    // reported as an unexpected response.
	    	                    if ((contentTypeAsString != null) && contentTypeAsString.startsWith(PolicyServiceClient.POLICIES_XML_FORMAT_CONTENT_TYPE))
	    	                    {
	    	                        // The only branch that leaves the body unread: the stream now
	    	                        // belongs to the result.
	    	                        dsPoliciesResult.setEntity(httpEntity);
	    	                    }
	    	                    else
	    	                    {
	    	                        Log.e(TAG + "::GetPolicy", "Unexpected response header :" + ((contentTypeAsString != null) ? contentTypeAsString : "No Content-Type returned"));
	    	                        dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse;
	    	                        // Consuming the unused body releases the underlying connection
	    	                        // for reuse by the shared HttpClient.
	    	                        httpEntity.consumeContent();
	    	                    }       
	    	                }
	                    else
	                    {
	                    	 switch (dsPoliciesResult.deviceAndAppState.appState)
		                     {
	                    	 	case Disabled:
	                    		 		Log.d(TAG + "::GetPolicy", "Resource is disabled");
	                    		 		dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceDisabled;
	                    		 		break;
	                    	 	case NotFound:
	                    		 		Log.d(TAG + "::GetPolicy", "Resource not found");
	                    		 		// Maps to the same status as an HTTP 404, so both cases
	                    		 		// report the app as removed.
	                    		 		dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusApplicationRemoved;
	                    		 		break;
	                    	 	default:
	                    		 		Log.d(TAG + "::GetPolicy", "Unexpected Application State");
	                    		 		dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse;
	                    		 		break;
		                     }
	                    	 
	                    	 httpEntity.consumeContent();
	                    }
	                }
	                else
	                {
	                	 // Lock, Unknown and Wipe get their own statuses; any other non-OK device
	                	 // state falls to the generic unexpected-response status.
	                	 switch (dsPoliciesResult.deviceAndAppState.deviceState)
	                     {
             	 			case Lock:
             	 					Log.d(TAG + "::GetPolicy", "Device state is locked");
             	 					dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceStatusLocked;
             	 					break;
             	 			case Unknown:
             	 					Log.d(TAG + "::GetPolicy", "Device state is unknown");
             	 					dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceBadState;
             	 					break;
             	 			case Wipe:
             	 					Log.d(TAG + "::GetPolicy", "Resource state is wiped");
             	 					dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceStatusWiped;
             	 					break;
             	 			default:
             	 					Log.d(TAG + "::GetPolicy", "Unexpected Device State");
             	 					dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse;
             	 					break;
                	 	 }
	                	 
	                	 httpEntity.consumeContent();
	                }    
	                break;
	            }
	
	            case HttpStatus.SC_NOT_FOUND:
	            {
	                Log.e(TAG + "::GetPolicy", "Received HTTP 404 response");
	                httpEntity.consumeContent();
	                //Delivery Services returned NOT FOUND, that means, the requested resources was not found
	                // in the device
	                dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusApplicationRemoved;
	                break;
	            }
	
	            case HttpStatus.SC_UNAUTHORIZED:
	            {
	                Log.d(TAG + "::GetPolicy", "Received HTTP 401 challenge response");
	         	    // The challenge is parsed from the response before its body is consumed. A
	         	    // policyServiceUrl that is not a valid URI makes this throw URISyntaxException
	         	    // to the caller.
	         	    dsPoliciesResult.Challenge = CitrixAuthChallenge.Parse(dsHttpResponse, new URI(policyServiceUrl));
	                dsPoliciesResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
	                httpEntity.consumeContent();
	                break;
	            }
	
	            case HttpStatus.SC_FORBIDDEN:
	            {
	                Log.e(TAG + "::GetPolicy", "Received 403 response");
	                httpEntity.consumeContent();
	                // Unlike 404 and 401, a 403 is reported by throwing the exception built from
	                // the response, not through the result.
	                throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(dsHttpResponse, AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
	            }
	            
	            default:
	            	Log.e(TAG + "::GetPolicy", "Received unexpected HTTP " + dsResponseStatusCode + " response");
	                httpEntity.consumeContent();
	                // Any status not handled above, including redirects and server errors, ends
	                // the call with this exception.
	                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
	        }
	        return dsPoliciesResult;
   
	    }
    /**
     * URLEncoder encodes a literal "+" in the id as %2B before the replace runs, so only spaces
     * become %20: "a+b c" becomes "a%2Bb%20c".
     */
    private static String AppendAppID(String resourcesServiceUrl, String appID) throws UnsupportedEncodingException
    {
        //URLEncoder encodes spaces as +, replace them with %20 for use in a URL path
        return resourcesServiceUrl + "/" + URLEncoder.encode(appID, PolicyServiceClient.URL_ENCODER_CHARSET_NAME).replace("+", "%20");
    }

}
