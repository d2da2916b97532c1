/*
 * Sends a content app URL and a prelaunch token to a prelaunch service and turns the HTTP reply
 * into a DSContentAppSSOPreLaunchResult. The service URL is first rewritten from the gateway info,
 * and extra headers are built from that info and the device id. The status code then picks the
 * outcome. A 200 reply with a text/plain body gives the launch URL. A 401 gives a parsed
 * challenge, and a 404 gives a status taken from an error-reason header. A 403 or any other code
 * throws.
 */
package com.pelvaro.client.deliveryservices.resources;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSContentAppSSOPreLaunchResult;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

/*
 * The goal of this class is to get the SSO token and launch URL as a string for a given content app 
 * and client specific headers.
 * The class uses the prelaunch token returned by the prelaunch service common code
 */

public class SSOPreLaunchClient
{
	/**
	 * Matched with startsWith, so a value such as "text/plain; charset=utf-8" is also accepted.
	 */
	public static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain";
		
	/**
	 * Exact, case-sensitive values of the error-reason header that the 404 branch maps to distinct
	 * statuses.
	 */
	public static final String ResourceNotFoundError = "ResourceNotFound";
	public static final String ResourceDisabledError = "ResourceDisabled";	
	/**
	 * Response header read only in the 404 branch.
	 */
	private static final String HeaderCitrixErrorReason = "X-Citrix-Error-Reason";

	private static final String TAG = "SSOPreLaunchClient";
		
	public SSOPreLaunchClient(){		
	}	
			
	/**
	 * Requires a non-empty contentAppUrl. agAuthInfo must be non-null on a 200 text/plain reply,
	 * because its bUsingAG field is read there. Outcomes that can be handled come back as fields
	 * of the result. A 403 or an unexpected status throws a DeliveryServicesException. Network,
	 * URL and URI failures propagate as their checked exceptions.
	 */
	public static DSContentAppSSOPreLaunchResult getURLWithSSOToken(
			String ssoPreLaunchServiceURL,
			String contentAppUrl ,
			String prelaunchServiceToken,
			HttpClient httpClient,
			AGAuthenticationInfo agAuthInfo,
			String deviceId) 
					throws 
					MalformedURLException, ClientProtocolException, 
					IOException, IllegalStateException, TransformerException, 
					ParserConfigurationException, DeliveryServicesException, URISyntaxException 
	{
		Log.d(TAG, "getURLWithSSOToken Entry");

		// TextUtils.isEmpty treats null and "" alike, so both fail before any network call is
		// made.
		if (TextUtils.isEmpty(contentAppUrl))
			throw new IllegalArgumentException("contentAppUrl");
		
        //Create the DS Resource SSO PreLaunch Result and return it
		DSContentAppSSOPreLaunchResult result = new DSContentAppSSOPreLaunchResult();

		// Only the service URL is rewritten here; the 401 branch builds its URI from the original
		// argument.
		String preLaunchServiceUrlAfterRewrite = StoreFrontUtilities.getTranslatedUrl( ssoPreLaunchServiceURL, agAuthInfo );              
	    Log.d(TAG, "PreLaunchServiceUrlAfterRewrite=" + preLaunchServiceUrlAfterRewrite);
        Map<String, String> extraHeaders = StoreFrontUtilities.getHeaders( agAuthInfo, deviceId );

        HttpRequestParameters params = new HttpRequestParameters(null, null, extraHeaders);
        HttpResponse response;		

        response = HttpHelpers.ReceiveHttpPostResponseStringData(
				httpClient,
				preLaunchServiceUrlAfterRewrite,
				prelaunchServiceToken,
				params,
				contentAppUrl);
				
		
		// Check for an appropriate response
		// Process the response
		HttpEntity entity = response.getEntity();
		int statusCode = response.getStatusLine().getStatusCode();
		switch (statusCode) {

			case 200:
				Log.d(TAG, "Received HTTP 200 response with resources");
				Header typeHeader = response.getFirstHeader("Content-Type");
				String contentType = (typeHeader != null) ? typeHeader.getValue() : null;
                // A missing Content-Type header counts as unexpected, just like a non-text type.
                if (contentType != null && contentType.startsWith(TEXT_PLAIN_CONTENT_TYPE)) 
                {					
					InputStream is = entity.getContent();
					// The whole body is read as the launch URL string.
					String launchUrl = CtxIoUtils.toString(is);

                  // The launch URL is translated through the gateway rewriter only when the
                  // gateway is in use and the VPN is not connected; otherwise it is kept as
                  // returned. If the body is not a valid URL, new URL throws MalformedURLException
                  // to the caller.
                  if (agAuthInfo.bUsingAG && (!VpnServiceMessenger.instance().isConnected())) {
                        launchUrl = agAuthInfo.urlRewriter.translateUrl(new URL(launchUrl)).toExternalForm();
                    }
                    // The launch URL carries the SSO token, so it is not logged
                    Log.d(TAG, "Launch URL received");
					result.launchURLwithSSOToken = launchUrl;
				} 
				else 
				{
					Log.e(TAG, "Unexpected response header :" + (contentType != null ? contentType : "No Content-Type returned"));
					// launchURLwithSSOToken stays unset in this case, so callers must check the
					// status.
					result.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse;
				}
				break;

			case 401:
				Log.d(TAG, "Received HTTP 401 challenge response");
				// Get the appropriate challenge values
				result.Challenge = CitrixAuthChallenge.Parse(response, new URI(ssoPreLaunchServiceURL));
				result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
				break;

			
			case 403:
				Log.e(TAG, "Received 403 response");
				// This will finish processing of the HTTP response and free up resources
				entity.consumeContent();
				throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(
                   response,
                   AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse
                );

			case 404:				
				Log.d(TAG, "Received HTTP 404 error");
				// Despite the variable name, this holds the error-reason header. For example,
				// "ResourceDisabled" maps to StatusErrorResourceDisabled. Any unknown value, or no
				// header at all, maps to StatusDeliveryServicesErrorNotFound.
				Header wwwAuthHeader = response.getFirstHeader(HeaderCitrixErrorReason);
				
				if(wwwAuthHeader != null)
				{
              
					String errorReason = wwwAuthHeader.getValue();
					if (ResourceNotFoundError.equals(errorReason)) {
						result.asyncTaskResult = AsyncTaskStatus.StatusApplicationRemoved;
					}
					else if(ResourceDisabledError.equals(errorReason)) {
						result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceDisabled;
					}
					else {
						result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
					}
				}
				else
				{
					result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
				}				
				break;

			default:
				Log.e(TAG, "Received unexpected HTTP " + statusCode + " response");
				// This will finish processing of the HTTP response and free up resources
				entity.consumeContent();
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
		}
		
		// This will finish processing of the HTTP response and free up resources
		entity.consumeContent();
		// The 200, 401 and 404 paths reach here after the entity has been consumed.
		return result;	
	
	}
	
}
