/*
 * Talks to a StoreFront resources service over Apache HttpClient: it lists resources, downloads
 * PNG icons, posts launch parameters to get launch (ICA) data, and posts subscription updates.
 * Each request method first passes its URL through StoreFrontUtilities.getTranslatedUrl and builds
 * headers from the gateway auth info and device id, then sends through HttpHelpers and switches on
 * the HTTP status code. A 200 response is checked by Content-Type prefix before its body is handed
 * over or parsed. A 401 yields a challenge parsed against the untranslated resources service URL.
 * A 403 always throws, and other unexpected codes throw everywhere except icon downloads. Outcomes
 * come back in per-call result objects, or in the caller's subscription result, and a separate
 * dialog helper asks the user before a favorite is removed.
 */
package com.pelvaro.client.deliveryservices.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSDownloadICAFileResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSubscriptionResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.IconDownloadResult;
import com.pelvaro.client.deliveryservices.parser.SubscriptionConflictParser;
import com.pelvaro.client.deliveryservices.parser.SubscriptionResultParser;
import com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects.LaunchParametersDto;
import com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects.SubscriptionUpdateDto;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.PublishedApplication;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

/**
 * Holds only static members, so it keeps no per-request state and each call stands alone.
 */
public class ResourcesClient {

	public static final String ZIP_MIMETYPE = "application/zip";
	public static final String ZipMagicHexString = "504b0304";
	/**
	 * Icon requests pass this as the first request parameter, and a 200 icon response's
	 * Content-Type must start with it.
	 */
	public static final String PNG_MIMETYPE = "image/png";

	public static final String METHOD_ICON			= "icon";
	public static final String METHOD_LAUNCH_ICA	= "ica";
	public static final String METHOD_LAUNCH_RADE	= "rade";

    /**
     * getICAFile always sends the seamless value in its launch parameters.
     */
    public static final String DISPLAYTYPE_SEAMLESS   = "seamless";
    public static final String DISPLAYTYPE_ABSOLUTE   = "absolute";
    public static final String DISPLAYTYPE_PERCENT    = "percent";
    public static final String DISPLAYTYPE_FULLSCREEN = "fullscreen";

    /**
     * These reason strings are compared with equals, so case and spelling must match exactly. The
     * 404 handlers in getICAFile and Subscribe match them against the X-Citrix-Error-Reason
     * header, and mapErrorStringToSpecificTaskResult matches them against the errorId parsed from
     * launch data.
     */
    public static final String UnsupportedOperationError = "UnsupportedOperation";
    public static final String ResourceNotFoundError = "ResourceNotFound";
    public static final String ResourceDisabledError = "ResourceDisabled";
    public static final String ResourceError = "ResourceError";
    public static final String SubscriptionsDisabledError = "SubscriptionsDisabled";
    public static final String SubscriptionStatusInvalidError = "SubscriptionStatusInvalid";
    public static final String SubscriptionStatusUnknownError = "SubscriptionStatusUnknown";
    public static final String DesktopUnavailableError = "UnavailableDesktop";
    public static final String HeaderCitrixErrorReason = "X-Citrix-Error-Reason";
    public static final String AppRemovedError = "AppRemoved";
    public static final String CouldNotConnectToWorkstationError = "CouldNotConnectToWorkstation";
    public static final String GeneralAppLaunchError = "GeneralAppLaunchError";
    public static final String WorkstationInMaintenanceError = "WorkstationInMaintenance";
    public static final String NoMoreActiveSessionsError = "NoMoreActiveSessions";
    public static final String NotLicensedError = "NotLicensed";

    /**
     * GetResources accepts a 200 response whose Content-Type starts with either of these two
     * prefixes.
     */
    private static final String RESOURCE_XML_FORMAT_CONTENT_TYPE = "application/vnd.citrix.resources+xml";
    private static final String RESOURCES_XML_FORMAT_CONTENT_TYPE = "application/vnd.citrix.resource+xml";
    /**
     * Request body content types for the subscription and launch POSTs;
     * LAUNCH_RESPONSE_CONTENT_TYPE is the prefix a 200 launch response must carry.
     */
    private static final String SUBSCRIPTION_UPDATE_MIMETYPE = "application/vnd.citrix.subscriptionupdate+xml";
    private static final String LAUNCH_PARAMETERS_XML = "application/vnd.citrix.launchparams+xml";
    private static final String LAUNCH_RESPONSE_CONTENT_TYPE = "application/vnd.citrix.launchdata+xml";

    public static final int httpConnectionTimeout = 5000;

	private static boolean m_bfilter = true;
	
	/**
	 * Builds the resource list URL by adding a fixed set of group parameters. For example,
	 * "store/resources" becomes
	 * "store/resources/?group=core&group=launch&group=keywords&group=sub&group=fta&group=fmd". A
	 * null URL throws NullPointerException at endsWith.
	 */
	private static String AppendGroupsQueryString(String resourcesServiceUrl)
	{
		StringBuilder queryString = new StringBuilder();
		queryString.append(resourcesServiceUrl);
		// The slash is added only when it is missing, so a URL that already ends in "/" does not
		// get a double slash before the query.
		if(!resourcesServiceUrl.endsWith("/"))
		{
			queryString.append("/");
		}

		queryString.append("?group=core&group=launch&group=keywords&group=sub&group=fta&group=fmd");
		return queryString.toString();
	}

	/**
	 * Fetches the resource list. On success it returns the open, unread HTTP entity, and the
	 * caller must parse and consume it. A 401 returns a parsed challenge, a 404 returns
	 * StatusApplicationRemoved, and a 200 with a missing or wrong content type returns
	 * StatusErrorUnexpectedResourcesResponse. A 403 or any other code throws
	 * DeliveryServicesException.
	 */
	public static DSResourcesResult GetResources(String resourcesServiceUrl, HttpClient httpClient, String tokenCookieName, String deviceId, AGAuthenticationInfo agauthinfo)
			throws ClientProtocolException, IOException, URISyntaxException, IllegalStateException, SAXException,
			ParserConfigurationException, XPathExpressionException, DeliveryServicesException

	{
		Log.d("ResourcesClient::GetResources", "Entry");

		DSResourcesResult resourcesResult = new DSResourcesResult();

		// Append necessary group querystring parameters
		String resourcesQueryUrl = ResourcesClient.AppendGroupsQueryString(resourcesServiceUrl);
		
		// Translation runs on the URL after the group query has been appended, so the query is
		// part of what gets translated.
		String translatedResourcesUrl = StoreFrontUtilities.getTranslatedUrl(resourcesQueryUrl, agauthinfo);

		Map<String, String> headers = StoreFrontUtilities.getHeaders(agauthinfo, deviceId);
		Log.d("ResourcesClient::GetResources", "ResourcesServiceUrl=" + translatedResourcesUrl);

		// Plain GET with no explicit accept or content type; the headers built above carry the
		// gateway and device details.
		HttpResponse response = HttpHelpers.ReceiveHttpGetResponse(httpClient, translatedResourcesUrl, tokenCookieName, new HttpRequestParameters(null, null, headers), null);
		int httpStatusCode = response.getStatusLine().getStatusCode();

		HttpEntity hent = response.getEntity();

		switch (httpStatusCode) {
		case HttpStatus.SC_OK:
			Log.d("ResourcesClient::GetResources", "Received HTTP 200 response with resources");
			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			String responseContentType = null;
			if (contentTypeHeader != null) {
				responseContentType = contentTypeHeader.getValue();
			}

			// Here the header is known to be missing, so the log message always takes its "No
			// Content-Type" branch.
			if (responseContentType == null) {
				Log.e("ResourcesClient::GetResources",
						"Unexpected response header :" + (responseContentType != null ? responseContentType : "No Content-Type returned"));
				resourcesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse;
				break;
			}

			//Deliberately used startsWith, so that the charset if specified is not part of the check.
			if (responseContentType.startsWith(RESOURCES_XML_FORMAT_CONTENT_TYPE) || 	responseContentType.startsWith(RESOURCE_XML_FORMAT_CONTENT_TYPE)) {
				// The entity is deliberately not consumed here, because its stream is the result
				// the caller reads.
				resourcesResult.entity = hent;
				break;
			}

			else {
				Log.e("ResourcesClient::GetResources",
						"Unexpected response header :" + (responseContentType != null ? responseContentType : "No Content-Type returned"));
				resourcesResult.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse;
				break;
			}

		case HttpStatus.SC_UNAUTHORIZED:
			Log.d("ResourcesClient::GetResources", "Received HTTP 401 challenge response");
			// The challenge is parsed relative to the original, untranslated service URL; a
			// malformed URL throws URISyntaxException.
			resourcesResult.Challenge = CitrixAuthChallenge.Parse(response, new URI(resourcesServiceUrl));
			resourcesResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
			// Draining the entity releases the underlying connection back to the HttpClient; the
			// 200 branch skips this because the caller still needs the body.
			hent.consumeContent();
			break;

		case HttpStatus.SC_NOT_FOUND:
			Log.e("ResourcesClient::GetResources", "Received HTTP 404 response");
			hent.consumeContent();
			// On a resource list request, a 404 is reported to callers as the application having
			// been removed.
			resourcesResult.asyncTaskResult = AsyncTaskStatus.StatusApplicationRemoved;
			break;
		case HttpStatus.SC_FORBIDDEN:
			Log.e("ResourcesClient::GetResources", "Received 403 response");
			hent.consumeContent();
			// The helper builds the exception from the 403 response and uses the given status as
			// its fallback; the body is drained first so the connection is freed before the throw.
			throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);

		default:
			Log.e("ResourcesClient::GetResources", "Received unexpected HTTP " + httpStatusCode + " response");
			hent.consumeContent();
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
		}

		return resourcesResult;
	}

	/**
	 * Downloads one icon. PngData is filled only for a 200 response whose Content-Type starts with
	 * image/png, and a 401 fills only Challenge. Every other non-403 status, and a 200 with the
	 * wrong type, just logs and returns a result with neither field set. Only a 403 throws.
	 */
	public static IconDownloadResult GetPNGImage(String resourcesServiceUrl, HttpClient httpClient, String imageUri, String tokenCookieName, String deviceId, AGAuthenticationInfo agauthinfo)
			throws ClientProtocolException, IOException, URISyntaxException, DeliveryServicesException {
		Log.d("ResourcesClient::GetPNGImage", "Entry");

		IconDownloadResult iconResult = new IconDownloadResult();
		
		// The icon URI is translated by itself; resourcesServiceUrl is used only as the base for
		// parsing a 401 challenge.
		String imageUrl = StoreFrontUtilities.getTranslatedUrl(imageUri, agauthinfo);
		Map<String, String> headers = StoreFrontUtilities.getHeaders(agauthinfo, deviceId);
		Log.d("ResourcesClient::GetPNGImage", "ResourcesServiceUrl=" + imageUrl);

		HttpRequestParameters imagerequestParams = new HttpRequestParameters(PNG_MIMETYPE, null, headers);
		HttpResponse response = HttpHelpers.ReceiveHttpGetResponse(httpClient, imageUrl, tokenCookieName, imagerequestParams, null);
		int httpStatusCode = response.getStatusLine().getStatusCode();
		HttpEntity hent = response.getEntity();

		switch (httpStatusCode) {
		case HttpStatus.SC_OK:
			Log.d("ResourcesClient::GetPNGImage", "Received HTTP 200 response for request to " + imageUrl);
			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			String responseContentType = null;
			if (contentTypeHeader != null) {
				responseContentType = contentTypeHeader.getValue();
			}

			// A mismatch sets no error status, so callers have to treat a missing PngData as
			// failure.
			if (responseContentType == null || !responseContentType.startsWith(PNG_MIMETYPE)) { // content will have charset set
				Log.e("ResourcesClient::GetPNGImage",
						"Unexpected response header :" + (responseContentType != null ? responseContentType : "No Content-Type returned"));
			}

			else {

				InputStream inStream = hent.getContent();
				// The whole body is buffered into memory, and the finally block closes the stream
				// even if reading fails partway.
				try {
					iconResult.PngData = CtxIoUtils.toByteArray(inStream);

				}
				finally {
					inStream.close();
				}
			}
			break;

		case HttpStatus.SC_UNAUTHORIZED:
			Log.d("ResourcesClient::GetPNGImage", "Received HTTP 401 challenge response for request to " + imageUrl);
			iconResult.Challenge = CitrixAuthChallenge.Parse(response, new URI(resourcesServiceUrl));
			// Unlike the other methods, no asyncTaskResult is set here; the challenge field alone
			// signals that authentication is needed.
			break;

		case HttpStatus.SC_FORBIDDEN:
			Log.e("ResourcesClient::GetPNGImage", "Received 403 response");
			hent.consumeContent();
			throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);

		default:
			Log.e("ResourcesClient::GetPNGImage", "Received unexpected HTTP " + httpStatusCode + " response to request for " + imageUrl);
			// Unexpected status codes here do not throw, so a failed icon download never aborts
			// the caller.
			break;
		}

		// A single drain after the switch covers every non-throwing path, including the 401 and
		// default cases that did not read the body.
		hent.consumeContent();

		return iconResult;
	}

	/**
	 * Gets launch data for a resource by POSTing launch parameters (seamless display, client
	 * address, receiver device id) to the translated launch URL. A 200 with launchdata content is
	 * parsed into the result by parseICAInputStream. Parse failures, 401 and 404 set
	 * asyncTaskResult, while a 403 or any other code throws.
	 */
	public static DSDownloadICAFileResult getICAFile(String resourcesServiceUrl, HttpClient httpClient, String launchUrl, String tokenCookieName, String deviceId, 
			String clientAddress, String receiverDeviceId, AGAuthenticationInfo agauthinfo)
					throws ClientProtocolException, IllegalStateException, IOException, TransformerException, ParserConfigurationException, URISyntaxException,
					SAXException, XPathExpressionException, DeliveryServicesException {

		Log.d("ResourcesClient::getICAFile", "Entry");

		DSDownloadICAFileResult icafileResult = new DSDownloadICAFileResult();
		
		String icaFileUrlStr = StoreFrontUtilities.getTranslatedUrl(launchUrl, agauthinfo);
		Map<String, String> headers = StoreFrontUtilities.getHeaders(agauthinfo, deviceId);

		Log.d("ResourcesClient::getICAFile", "Ica file url=" + icaFileUrlStr);

		LaunchParametersDto launchParameters = new LaunchParametersDto(DISPLAYTYPE_SEAMLESS, clientAddress, receiverDeviceId);
		HttpRequestParameters paramsForLaunchResponse = new HttpRequestParameters(null, LAUNCH_PARAMETERS_XML, headers); 
		// The launch parameters are sent as XML under the launchparams content type.
		HttpResponse response = HttpHelpers.ReceiveHttpPostResponseXMLData (httpClient, icaFileUrlStr, tokenCookieName, paramsForLaunchResponse, launchParameters);
		int httpStatusCode = response.getStatusLine().getStatusCode();
		HttpEntity hent = response.getEntity();

		switch (httpStatusCode) {
		case HttpStatus.SC_OK:
			
			Log.d("ResourcesClient::getICAFile", "Received HTTP 200 response for request for " + icaFileUrlStr);

			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			String responseContentType = null;
			if (contentTypeHeader != null) {
				responseContentType = contentTypeHeader.getValue();
			}

			if (responseContentType == null || !responseContentType.startsWith(LAUNCH_RESPONSE_CONTENT_TYPE)) {
				Log.e("ResourcesClient::getICAFile", "Unexpected response header :" + (responseContentType != null ? responseContentType : "No Content-Type returned"));
				// The body is not read on this path; the drain after the switch still releases it.
				icafileResult.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse;

			} else {
				InputStream inStream = hent.getContent();

				// When parsing reports failure, a non-empty errorId from the store picks a
				// specific status. For example, "NotLicensed" gives StatusNotLicensed, while an
				// empty errorId gives the generic unexpected ICA status.
				if (!icafileResult.parseICAInputStream(inStream)) {
					if (!TextUtils.isEmpty(icafileResult.errorId)) { // Error from store
						icafileResult.asyncTaskResult = mapErrorStringToSpecificTaskResult(icafileResult.errorId);
					} else {
						icafileResult.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse;
					}
				}
				inStream.close();
			}
			break;

		case HttpStatus.SC_UNAUTHORIZED:
			Log.e("ResourcesClient::getICAFile", "Received HTTP 401 challenge response for request for " + icaFileUrlStr);
			// Both the challenge and the challenge status are set, so callers can retry after
			// authenticating.
			icafileResult.Challenge = CitrixAuthChallenge.Parse(response, new URI(resourcesServiceUrl));
			icafileResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
			break;

		case HttpStatus.SC_FORBIDDEN:
			Log.e("ResourcesClient::getICAFile", "Received 403 response");
			hent.consumeContent();
			throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse);

		case HttpStatus.SC_NOT_FOUND:
			Log.e("ResourcesClient::getICAFile", "Received HTTP 404 error for " + icaFileUrlStr);
			String resourceLaunchErrorReason = null;
			// The 404 reason header picks the status. For example, "ResourceDisabled" gives
			// StatusErrorResourceDisabled. A missing header or any unlisted reason gives
			// StatusDeliveryServicesErrorNotFound.
			Header launchErrHeader = response.getFirstHeader(HeaderCitrixErrorReason);
			if (launchErrHeader != null) {
				resourceLaunchErrorReason = launchErrHeader.getValue();
				if (ResourceNotFoundError.equals(resourceLaunchErrorReason)) {
					icafileResult.asyncTaskResult = AsyncTaskStatus.StatusApplicationRemoved;
				} 
				else if (ResourceDisabledError.equals(resourceLaunchErrorReason)) {
					icafileResult.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceDisabled;
				} 
				else if (UnsupportedOperationError.equals(resourceLaunchErrorReason)) {
					icafileResult.asyncTaskResult = AsyncTaskStatus.StatusErrorUnsupportedLaunchProtocol;
				} 
				else if (SubscriptionStatusInvalidError.equals(resourceLaunchErrorReason)) {
					icafileResult.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid;
				}
				else if (SubscriptionStatusUnknownError.equals(resourceLaunchErrorReason)) {
					icafileResult.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown;
				}
				else{
					icafileResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;					
				}            
			}
			else{
				icafileResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;	
			}            
			break;

		default:
			Log.e("ResourcesClient::getICAFile", "Received HTTP " + httpStatusCode + " response to request for " + icaFileUrlStr);
			hent.consumeContent();
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse);			
		}
		// Drains the entity for the 200, 401 and 404 paths; the throwing branches drain before
		// they throw.
		hent.consumeContent();
		return icafileResult;
	}

	/**
	 * Sends a subscription update and writes the outcome into the caller-supplied subsResult
	 * instead of returning it. The parameter subscribeLink is reassigned to its translated form,
	 * while the 401 challenge is parsed against resourceServiceUrl. The response parsers read
	 * directly from the entity stream before the final drain.
	 */
	public static void Subscribe(String resourceServiceUrl, HttpClient httpClient, String subscribeLink, String tokenCookieName, String deviceId, 
			SubscriptionUpdateDto supdate, AGAuthenticationInfo agauthinfo, DSSubscriptionResult subsResult)
					throws IOException, IllegalStateException, TransformerException, ParserConfigurationException,
					URISyntaxException, DeliveryServicesException {

		Log.d("ResourcesClient::Subscribe", "Entry");

		subscribeLink = StoreFrontUtilities.getTranslatedUrl(subscribeLink, agauthinfo);

		Map<String, String> headers = StoreFrontUtilities.getHeaders(agauthinfo, deviceId);
		Log.v("ResourcesClient::Subscribe", "subscription url=" +subscribeLink);

		HttpRequestParameters paramsForLaunchResponse = new HttpRequestParameters(null, SUBSCRIPTION_UPDATE_MIMETYPE, headers);

		// The SubscriptionUpdateDto is posted as XML under the subscriptionupdate content type.
		HttpResponse response = HttpHelpers.ReceiveHttpPostResponseXMLData(httpClient, subscribeLink, tokenCookieName, paramsForLaunchResponse, supdate);
		int httpStatusCode = response.getStatusLine().getStatusCode();

		Log.d("ResourcesClient::Subscribe", "Received HTTP "+ httpStatusCode + " response for "+subscribeLink) ;

		HttpEntity hent = response.getEntity();

		switch (httpStatusCode) {
		case HttpStatus.SC_OK:
			Header contentType = response.getFirstHeader("Content-Type");
			if(null!=contentType){
				String responseContentType = contentType.getValue();
				// A 200 can carry either a normal subscription result or a conflict document, and
				// each fills a different field of subsResult. Any other content type, or a missing
				// one, throws.
				if(responseContentType.startsWith("application/vnd.citrix.subscriptionresult+xml")){
					InputStream inStream = hent.getContent();
					// The stream is not closed here; the drain at the end of the method releases
					// the entity after the parser has read it.
					subsResult.subscriptionResponse = SubscriptionResultParser.createFromStream(inStream);
				}
				else if(responseContentType.startsWith("application/vnd.citrix.subscriptionconflict+xml")){
					InputStream inStream = hent.getContent();
					subsResult.conflictResponse = SubscriptionConflictParser.createFromStream(inStream);
				}
				else{
					Log.d("ResourcesClient::Subscribe", "Unexpected Response header Content-Type : "+responseContentType) ;
					hent.consumeContent();
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);

				}
			}
			else{
				Log.d("ResourcesClient::Subscribe", "No response header Content-Type received") ;
				hent.consumeContent();
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
			}
			break;

		// A 202 is handled like a 200, with two differences: only the subscription result type is
		// parsed, and a different content type is neither parsed nor treated as an error. A
		// missing Content-Type header still throws.
		case HttpStatus.SC_ACCEPTED:
			Header ct = response.getFirstHeader("Content-Type");
			if(null!=ct){
				String responseContentType = ct.getValue();
				if(responseContentType.startsWith("application/vnd.citrix.subscriptionresult+xml")){
					InputStream inStream = hent.getContent();
					subsResult.subscriptionResponse = SubscriptionResultParser.createFromStream(inStream);
				}
			}
			else{
				hent.consumeContent();
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);	
			}
			break;

		case HttpStatus.SC_NOT_FOUND:
			Log.e("ResourcesClient::Subscribe", "Received HTTP 404 error for " + subscribeLink);
			String resourceSubscribeErrorReason = null;
			Header resourceSubscribeErrHeader = response.getFirstHeader(HeaderCitrixErrorReason);
			// Subscription 404 reasons also include SubscriptionsDisabled, which the launch path
			// does not check. A missing header or any unlisted reason gives
			// StatusDeliveryServicesErrorNotFound.
			if (resourceSubscribeErrHeader != null) {
				resourceSubscribeErrorReason = resourceSubscribeErrHeader.getValue();
				if (ResourcesClient.ResourceNotFoundError.equals(resourceSubscribeErrorReason)) {
					subsResult.asyncTaskResult = AsyncTaskStatus.StatusApplicationRemoved;
				} 
				else if (ResourceDisabledError.equals(resourceSubscribeErrorReason)) {
					subsResult.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceDisabled;
				} 
				else if (SubscriptionsDisabledError.equals(resourceSubscribeErrorReason)) {
					subsResult.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionDisabled;
				} 
				else{
					subsResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;                    
				}            
			}
			else{
				subsResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;                    
			}            
			break;

		case HttpStatus.SC_UNAUTHORIZED:
			Log.e("ResourcesClient::Subscribe", "Received HTTP 401 challenge for "+"response for " + subscribeLink);
			// The challenge plus challenge status tells the caller to authenticate and resubmit
			// the same update.
			subsResult.Challenge = CitrixAuthChallenge.Parse(response, new URI(resourceServiceUrl));
			subsResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
			break;

		case HttpStatus.SC_FORBIDDEN:
			Log.e("ResourcesClient::Subscribe", "Received 403 response");
			hent.consumeContent();
			// The fallback status is the subscribe-specific one, unlike the resource and launch
			// 403 handlers.
			throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, AsyncTaskStatus.StatusErrorUnexpectedSubscribeResponse);

		default:
			Log.e("ResourcesClient::Subscribe", "Received HTTP "+httpStatusCode+" response to request for "+subscribeLink);
			hent.consumeContent();
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedSubscribeResponse);	
		}	    

		// Runs for the 200, 202, 404 and 401 paths after any parser has finished with the stream.
		hent.consumeContent();
	}

	/**
	 * Maps a store error id from launch data to a task status by exact, case-sensitive match,
	 * falling back to the generic unexpected ICA status. For example, "WorkstationInMaintenance"
	 * maps to StatusWorkstationInMaintenance, and "ResourceError" or "GeneralAppLaunchError" fall
	 * back to the generic status. The argument must be non-null, which the caller ensures by
	 * checking isEmpty first.
	 */
	private static AsyncTaskStatus mapErrorStringToSpecificTaskResult(String error) {
		AsyncTaskStatus status = AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse;
		if (error.equals(DesktopUnavailableError)) {
			status = AsyncTaskStatus.StatusDesktopUnavailable;
		} else if (error.equals(AppRemovedError)) { 
			status = AsyncTaskStatus.StatusApplicationRemoved;
		} else if (error.equals(CouldNotConnectToWorkstationError)) {
			status = AsyncTaskStatus.StatusWorkstationConnectionRefused;
		} else if (error.equals(NoMoreActiveSessionsError)) {
			status = AsyncTaskStatus.StatusActiveSessionLimitReached;
		}  else if (error.equals(NotLicensedError)) {
			status = AsyncTaskStatus.StatusNotLicensed;
		} else if (error.equals(WorkstationInMaintenanceError)) {
			status = AsyncTaskStatus.StatusWorkstationInMaintenance;
		} 
		return status;
	}

	/***
	 * Asks the user to confirm removing the application from the favorites
	 */
	static public void unsubscribeDialog (Activity activity, String strTitle, String strPkgName, final PublishedApplication app, final PNAgentBackplane backplane) {
		// The title is the uninstall title string followed by the app title in quotes and a
		// question mark; for a title of Mail it reads the title string, then "Mail"?. The dialog
		// strings come from the Receiver R class, while OK and Cancel come from the imported R.
		// Like any Android dialog, this must be shown from the UI thread.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(activity.getResources().getString(com.pelvaro.Receiver.R.string.mam_dialog_uninstall)).setTitle(activity.getResources().getString(com.pelvaro.Receiver.R.string.mam_dialog_uninstall_title)+" \""+ strTitle+"\"?")
		.setCancelable(true)
		.setPositiveButton(activity.getResources().getString(R.string.strOk),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Only the OK button removes the favorite, through the backplane. Cancel, and the
				// back key (allowed by setCancelable(true)), just close the dialog with no change.
				backplane.favoriteRemoved(app);
				dialog.dismiss();
			}})
			.setNegativeButton(activity.getResources().getString(R.string.strCancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}})
				.create();
		dialog.show();	 
	}
}
