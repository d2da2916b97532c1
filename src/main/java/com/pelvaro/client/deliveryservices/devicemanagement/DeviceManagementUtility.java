/*
 * Talks to a device management service over HTTP and applies what it answers to locally stored
 * profiles. registerDevice and updateDevice POST a device properties XML document and turn the
 * status code into an AsyncTaskStatus result, or throw for 403 and unexpected codes. The
 * getDeviceStatus family sends a GET with identifying headers and reads device and app state from
 * response headers. handleDeviceWipe and handleDeviceLock write that state into ProfileDatabase
 * for every managed profile on the same host, then call resetProfileDataOnDeviceWipeOrLock to
 * rebuild the in-memory copy of the given profile. The remaining helpers build check addresses, a
 * hashed device token and a display string of account names.
 */
package com.pelvaro.client.deliveryservices.devicemanagement;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.DeviceDetails;
import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult.AppState;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult.DeviceState;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceRegistrationTaskResult;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceUpdateTaskResult;
import com.pelvaro.client.deliveryservices.devicemanagement.parser.DevicePropertiesParser;
import com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects.IXmlDocumentProducer;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.IProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.DatabaseBackedProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.message.BasicHeader;
import org.xml.sax.SAXException;

/**
 * Stateless helper class: every member is static, and the only shared state is the in-memory
 * profile handler and PNAgentCore singletons touched when a profile is reset.
 */
public class DeviceManagementUtility {

	/**
	 * Request and response header names for app identity and app state; the first-time-launch
	 * header is only sent with the value "1", and only when the caller asks for it.
	 */
	public static final String APP_ID_HEADER_KEY = "X-Citrix-AppID";
	public static final String APP_STATE_HEADER_KEY = "X-Citrix-App-State";
	public static final String APP_FIRST_TIME_LAUNCH_HEADER_KEY = "X-Citrix-FTI";
	public static final String APP_FIRST_TIME_LAUNCH_HEADER_VALUE = "1";

	/**
	 * Path suffixes appended to a service address; the AG suffix replaces the whole path instead
	 * of being appended to it.
	 */
	public static final String DEVICE_REGISTER_ADDRESS_ENDPOINT_SUFFIX = "/Register";
	public static final String DEVICE_UPDATE_ADDRESS_ENDPOINT_SUFFIX = "/Update";
	public static final String DEVICE_RETRIEVE_KEY_ADDRESS_ENDPOINT_SUFFIX = "/retrieve_key";
	public static final String DEVICE_DELETE_KEY_ADDRESS_ENDPOINT_SUFFIX = "/delete_key";
	public static final String DEVICE_CHECK_DS_ADDRESS_ENDPOINT_SUFFIX = "/Check";
	public static final String DEVICE_CHECK_AG_ADDRESS_SUFFIX = "/AGServices/device_check";
	public static final String DEVICE_TOKEN_HEADER_KEY = "X-Citrix-Device-Token";
	public static final String DEVICE_ID_HEADER_KEY = "X-Citrix-Device-ID";
	public static final String DEVICE_STATE_HEADER_KEY = "X-Citrix-Device-State";

	/**
	 * Header values matched without regard to case; "Enable" and "Enabled" both map to
	 * AppState.Enable.
	 */
	public static final String DEVICE_STATE_WIPE = "Wipe";
	public static final String DEVICE_STATE_LOCK = "Lock";
	public static final String APP_STATE_DISABLED = "Disabled";
	public static final String APP_STATE_ENABLE = "Enable";
	public static final String APP_STATE_ENABLED = "Enabled";
	public static final String APP_STATE_NOT_FOUND = "NotFound";

	/**
	 * Parts of the string hashed in getHashedDeviceTokenForDeviceManagement, joined by the
	 * delimiter in the order version, token, receiver prefix, address.
	 */
	public static final String DEVICE_TOKEN_VERSION_PREFIX = "1";
	public static final String DEVICE_TOKEN_DELIMETER = ":";
	public static final String DEVICE_TOKEN_RECEIVER_PREFIX = "CitrixReceiver";
	public static final String DEVICE_X_CITRIX_KMS_CREATE_HEADER_KEY = "X-Citrix-KMS-Create";

	// device properties content type header
	public static final String DEVICE_PROPERTIES_CONTENT_TYPE = "application/vnd.citrix.deviceproperties+xml";

	/**
	 * Returns a result whose status starts as a generic registration failure, so an empty device
	 * token returns that status without any request being sent. On success the result holds the
	 * server-assigned device ID from the response header and the passed-in properties, with their
	 * name replaced by the one the server returned.
	 */
	public static DSDeviceRegistrationTaskResult registerDevice(HttpClient httpClient, URL deviceMngmtServiceAddress,
			RequestTokenResponse requestTokenResponse, AGAuthenticationInfo authInfo, String deviceToken,
			IXmlDocumentProducer deviceProperties) throws ClientProtocolException, IOException,
					IllegalStateException, TransformerException, ParserConfigurationException, DeliveryServicesException,
					URISyntaxException {

		//TODO - May be create a seperate class for holding the device id and the other information
		final DSDeviceRegistrationTaskResult deviceRegistrationTaskResult = new DSDeviceRegistrationTaskResult();
		// Default status; each handled branch below overwrites it.
		deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationFailed;

		if (!TextUtils.isEmpty(deviceToken)) {
			URL serviceAddressAfterRewrite = deviceMngmtServiceAddress;
			Map<String, String> requestHeaders;

			// Through AG the URL is translated by the rewriter and the AG headers map is reused;
			// otherwise a fresh map is used and the address stays unchanged.
			if (authInfo.bUsingAG == true) {
				UrlRewriter urlRewriter = authInfo.urlRewriter;
				serviceAddressAfterRewrite = urlRewriter.translateUrl(deviceMngmtServiceAddress);
				requestHeaders = authInfo.getAGHeaders();
			}
			else {
				requestHeaders = new HashMap<String, String>();
			}

			requestHeaders.put(DEVICE_TOKEN_HEADER_KEY, deviceToken);

			HttpRequestParameters requestParams = new HttpRequestParameters(null, DEVICE_PROPERTIES_CONTENT_TYPE, requestHeaders);
			String httpUrl = serviceAddressAfterRewrite.toExternalForm() + DEVICE_REGISTER_ADDRESS_ENDPOINT_SUFFIX;
			String secondaryToken = null;

			// The secondary token is optional; a null response means the POST goes without it.
			if (requestTokenResponse != null) {
				secondaryToken = requestTokenResponse.getToken();
			}

			HttpResponse response = HttpHelpers.ReceiveHttpPostResponseXMLData(httpClient, httpUrl, secondaryToken, requestParams, deviceProperties);

			int statusCode = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();

			Log.d("registerDevice", "Received response code " + statusCode + " for " + httpUrl);

			switch (statusCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
				Log.e("registerDevice", "Received HTTP 400 error for " + httpUrl);
				deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationBadRequest;
				break;

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				Log.e("registerDevice", "Received HTTP 401 challenge for response for " + httpUrl);

				// The challenge is parsed against the address before rewriting, not the translated
				// httpUrl that the request actually went to.
				URI serviceAddress = new URI(deviceMngmtServiceAddress.toExternalForm() + DEVICE_REGISTER_ADDRESS_ENDPOINT_SUFFIX);
				deviceRegistrationTaskResult.Challenge = CitrixAuthChallenge.Parse(response, serviceAddress);
				deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
				break;

			case HttpURLConnection.HTTP_FORBIDDEN:
				Log.e("registerDevice", "Received HTTP 403 error for " + httpUrl);
				// The body is drained before throwing because the consume call after the switch is
				// skipped on this path.
				if (entity != null) {
					entity.consumeContent();
				}
				throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response,
						AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse);

			case HttpURLConnection.HTTP_NOT_FOUND:
				Log.e("registerDevice", "Received HTTP " + statusCode +  " response to request for " + httpUrl);
				deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationAddressNotFound;
				break;

			case HttpURLConnection.HTTP_OK:
				// Success needs both the device ID header and a device name in the XML body; a
				// missing ID, a missing name or an unparsable body each gives its own error
				// status.
				final Header deviceIdHeader = response.getFirstHeader(DEVICE_ID_HEADER_KEY);
				if (deviceIdHeader != null) {
					try {
						DevicePropertiesParser devicePropertiesParser = DevicePropertiesParser.createFromStream(entity.getContent());
						String deviceName = devicePropertiesParser.getDeviceName();
						if (deviceName != null) {
							deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusSuccess;
							// The cast assumes the producer passed in is a DevicePropertiesDto;
							// the server's name is written into that same object.
							deviceRegistrationTaskResult.deviceProperties = (DevicePropertiesDto)deviceProperties;
							deviceRegistrationTaskResult.deviceProperties.setName(deviceName);
							deviceRegistrationTaskResult.deviceID = deviceIdHeader.getValue();
						}
						else {
							Log.e("registerDevice", "Did not receive device name from server");
							deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationDeviceNameNotReceived;
						}
					}
					catch (XPathExpressionException xpee) {
						xpee.printStackTrace();
						deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse;
					}
					catch (SAXException sxe) {
						sxe.printStackTrace();
						deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse;
					}
				}
				else {
					Log.e("registerDevice", "Did not receive device Id from server");
					deviceRegistrationTaskResult.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationIDNotReceived;
				}

				// Logged whenever the status is 200, including the branches above that set an
				// error status.
				Log.d("registerDevice", "Received device name and id from server successfully");
				break;

			default:
				Log.e("registerDevice", "Received HTTP " + statusCode +  " response to request for " + httpUrl);
				if (entity != null) {
					entity.consumeContent();
				}
				// Any other status, 5xx included, becomes an exception rather than a returned
				// status.
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse);
			}

			// Drains the remaining body so the connection can be released back to the client; only
			// the non-throwing branches get here.
			if (entity != null) {
				entity.consumeContent();
			}

		}
		else {
			Log.e("registerDevice", "Device token is null or empty");
		}

		return deviceRegistrationTaskResult;
	}

	/**
	 * Same request flow as registerDevice, but it identifies the device by ID rather than token
	 * and posts to the update endpoint. 200 and 304 both count as success; 400, 401 and 404 give a
	 * returned status; 403 and anything else throw.
	 */
	public static DSDeviceUpdateTaskResult updateDevice(HttpClient httpClient, URL deviceMngmtServiceAddress,
			RequestTokenResponse requestTokenResponse, AGAuthenticationInfo authInfo, String deviceId,
			IXmlDocumentProducer deviceProperties) throws ClientProtocolException, IOException,
					IllegalStateException, TransformerException, ParserConfigurationException, DeliveryServicesException,
					URISyntaxException {

		DSDeviceUpdateTaskResult result = new DSDeviceUpdateTaskResult();
		result.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceUpdateFailed;

		// An empty device ID sends nothing and returns the default update-failed status.
		if (!TextUtils.isEmpty(deviceId)) {
			URL serviceAddressAfterRewrite = deviceMngmtServiceAddress;
			Map<String, String> requestHeaders;

			if (authInfo.bUsingAG == true) {
				UrlRewriter urlRewriter = authInfo.urlRewriter;
				serviceAddressAfterRewrite = urlRewriter.translateUrl(deviceMngmtServiceAddress);
				requestHeaders = authInfo.getAGHeaders();
			}
			else {
				requestHeaders = new HashMap<String, String>();
			}

			requestHeaders.put(DEVICE_ID_HEADER_KEY, deviceId);

			HttpRequestParameters requestParams = new HttpRequestParameters(null, DEVICE_PROPERTIES_CONTENT_TYPE, requestHeaders);
			String httpUrl = serviceAddressAfterRewrite.toExternalForm() + DEVICE_UPDATE_ADDRESS_ENDPOINT_SUFFIX;
			String secondaryToken = null;

			if (requestTokenResponse != null) {
				secondaryToken = requestTokenResponse.getToken();
			}

			HttpResponse response = HttpHelpers.ReceiveHttpPostResponseXMLData(httpClient, httpUrl, secondaryToken, requestParams, deviceProperties);

			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();

			Log.d("updateDevice", "Received response code " + statusCode + " for " + httpUrl);

			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				result.asyncTaskResult = AsyncTaskStatus.StatusSuccess;
				Log.d("updateDevice", "Successfully updated device details");
				break;

			case HttpURLConnection.HTTP_BAD_REQUEST:
				Log.e("updateDevice", "Received HTTP 400 error for " + httpUrl);
				result.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceUpdateBadRequest;
				break;

			case HttpURLConnection.HTTP_NOT_FOUND:
				Log.e("updateDevice", "Received HTTP " + statusCode +  " response to request for " + httpUrl);
				result.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceUpdateDeviceNotFound;
				break;

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				Log.e("updateDevice", "Received HTTP 401 challenge for response for " + httpUrl);

				// As in registerDevice, the challenge refers to the unrewritten service address.
				URI serviceAddress = new URI(deviceMngmtServiceAddress.toExternalForm() + DEVICE_UPDATE_ADDRESS_ENDPOINT_SUFFIX);
				result.Challenge = CitrixAuthChallenge.Parse(response, serviceAddress);
				result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
				break;

			case HttpURLConnection.HTTP_FORBIDDEN:
				Log.e("updateDevice", "Received HTTP 403 error for " + httpUrl);
				if (entity != null) {
					entity.consumeContent();
				}
				throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response,
						AsyncTaskStatus.StatusErrorDeviceUpdateUnexpectedResponse);

			// Not modified means the server already holds these properties, so it is reported as
			// success too.
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				Log.d("updateDevice", "Device details are already upto date on server. No data modified");
				result.asyncTaskResult = AsyncTaskStatus.StatusSuccess;
				break;

			default:
				Log.e("updateDevice", "Received HTTP " + statusCode +  " response to request for " + httpUrl);
				if (entity != null) {
					entity.consumeContent();
				}
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateUnexpectedResponse);
			}

			// Releases the response body on every non-throwing path.
			if (entity != null) {
				entity.consumeContent();
			}
		}
		else {
			Log.e("updateDevice", "Device ID is null or empty");
		}

		return result;
	}

	/**
	 * Checks device state by token and returns only the device state; any app state in the
	 * response is dropped. Throws IllegalArgumentException before any network call if the token is
	 * empty.
	 */
	public static DeviceState getDeviceStatusUsingDeviceToken(HttpClient httpClient, URL deviceStateCheckServiceAddress,
			String deviceToken) throws IOException, ClientProtocolException, DeliveryServicesException {
		DeviceState deviceState = DeviceState.Unknown;

		if (TextUtils.isEmpty(deviceToken)) {
			throw new IllegalArgumentException("getDeviceStatusUsingDeviceToken: Device token is null or empty");
		}

		HttpGet deviceStateCheckRequest = new HttpGet(deviceStateCheckServiceAddress.toExternalForm());
		deviceStateCheckRequest.addHeader(new BasicHeader(DEVICE_TOKEN_HEADER_KEY, deviceToken));
		// Redirects from the check service are followed instead of being seen as an unexpected
		// status.
		HttpClientParams.setRedirecting(deviceStateCheckRequest.getParams(), true);

		DeviceAndAppStateResult deviceAndAppState = DeviceManagementUtility.getDeviceStatus(httpClient,
				deviceStateCheckServiceAddress, deviceStateCheckRequest);
		deviceState = deviceAndAppState.deviceState;

		return deviceState;
	}

	/**
	 * Same as the token variant but identifies the device by its server-assigned ID header.
	 */
	public static DeviceState getDeviceStatusUsingDeviceId(HttpClient httpClient, URL deviceStateCheckServiceAddress,
			String deviceId) throws IOException, ClientProtocolException, DeliveryServicesException {
		DeviceState deviceState = DeviceState.Unknown;

		if (TextUtils.isEmpty(deviceId)) {
			throw new IllegalArgumentException("getDeviceStatusUsingDeviceId: Device ID is null or empty");
		}

		HttpGet deviceStateCheckRequest = new HttpGet(deviceStateCheckServiceAddress.toExternalForm());
		deviceStateCheckRequest.addHeader(new BasicHeader(DEVICE_ID_HEADER_KEY, deviceId));
		HttpClientParams.setRedirecting(deviceStateCheckRequest.getParams(), true);

		DeviceAndAppStateResult deviceAndAppState = DeviceManagementUtility.getDeviceStatus(httpClient,
				deviceStateCheckServiceAddress, deviceStateCheckRequest);
		deviceState = deviceAndAppState.deviceState;

		return deviceState;
	}

	/**
	 * Asks for both device and app state, so a device ID and an app ID are both required; either
	 * one empty throws before the request runs. With isFirstTimelaunch set, the first-time-launch
	 * header is added.
	 */
	public static DeviceAndAppStateResult getDeviceAndAppStatusUsingDeviceId(HttpClient httpClient,
			URL deviceStateCheckServiceAddress, String deviceId, String appId,
			boolean isFirstTimelaunch) throws IOException, ClientProtocolException, DeliveryServicesException {
		if (TextUtils.isEmpty(deviceId)) {
			throw new IllegalArgumentException("getDeviceAndAppStatusUsingDeviceId: Device ID is null or empty");
		}

		HttpGet deviceStateCheckRequest = new HttpGet(deviceStateCheckServiceAddress.toExternalForm());

		deviceStateCheckRequest.addHeader(new BasicHeader(DEVICE_ID_HEADER_KEY, deviceId));

		if (TextUtils.isEmpty(appId)) {
			throw new IllegalArgumentException("getDeviceAndAppStatusUsingDeviceId: App ID is null or empty");
		}

		deviceStateCheckRequest.addHeader(new BasicHeader(APP_ID_HEADER_KEY, appId));

		if (isFirstTimelaunch) {
			deviceStateCheckRequest.addHeader(new BasicHeader(APP_FIRST_TIME_LAUNCH_HEADER_KEY, APP_FIRST_TIME_LAUNCH_HEADER_VALUE));
		}

		HttpClientParams.setRedirecting(deviceStateCheckRequest.getParams(), true);

		DeviceAndAppStateResult deviceAndAppState = DeviceManagementUtility.getDeviceStatus(httpClient,
				deviceStateCheckServiceAddress, deviceStateCheckRequest);

		// Keeps callers from ever receiving null; a fresh result holds the default states.
		if (deviceAndAppState == null) {
			deviceAndAppState = new DeviceAndAppStateResult();
		}

		return deviceAndAppState;
	}

	/**
	 * Runs the prepared GET and maps the reply: 200 reads state headers, 500 counts as device OK,
	 * 404 and any other code throw a DeliveryServicesException with distinct statuses.
	 */
	public static DeviceAndAppStateResult getDeviceStatus(HttpClient httpClient, URL deviceStateCheckServiceAddress,
			HttpGet deviceStateCheckRequest) throws IOException, ClientProtocolException, DeliveryServicesException {
		DeviceAndAppStateResult result = new DeviceAndAppStateResult();

		HttpResponse response = httpClient.execute(deviceStateCheckRequest);
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		// The body is not needed, only headers, so it is drained at once; headers stay readable on
		// the response afterwards.
		if (entity != null) {
			entity.consumeContent();
		}

		Log.d("getDeviceStatus", "Received HTTP " + statusCode +  " response for " +
				deviceStateCheckServiceAddress);

		switch (statusCode) {
		case HttpURLConnection.HTTP_OK:
			Header deviceStateHeader = response.getFirstHeader(DEVICE_STATE_HEADER_KEY);

			// No state header on a 200 means the device is in good standing; a header present must
			// hold Wipe or Lock, or getDeviceState throws.
			if (deviceStateHeader != null) {
				result.deviceState = getDeviceState(deviceStateHeader);
			}
			else {
				result.deviceState = DeviceState.OK;
			}

			Log.d("getDeviceStatus", "Recieved device state: " + result.deviceState.name());

			Header appStateHeader = response.getFirstHeader(APP_STATE_HEADER_KEY);

			// App state is only set when the header is present; otherwise the result keeps its
			// default.
			if (appStateHeader != null) {
				result.appState = getAppState(appStateHeader);
			}

			break;

		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			// A 500 error from the device check service is treated as OK.
			result.deviceState = DeviceState.OK;
			break;

		case HttpURLConnection.HTTP_NOT_FOUND:
			Log.e("getDeviceStatus", "Received HTTP " + statusCode +  " response to request for " +
					deviceStateCheckServiceAddress.toExternalForm());
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound);

		default:
			Log.e("getDeviceStatus", "Received HTTP " + statusCode +  " response to request for " +
					deviceStateCheckServiceAddress.toExternalForm());
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceCheckUnexpectedResponse);
		}

		return result;
	}

	/**
	 * Maps a header value to Wipe or Lock, ignoring case. Any other value, or an empty one, throws
	 * with StatusErrorDeviceBadState, so a header value such as "OK" is rejected rather than
	 * mapped.
	 */
	public static DeviceState getDeviceState(Header deviceStateHeader) throws DeliveryServicesException {
		DeviceState deviceState = DeviceState.Unknown;
		String deviceStateStr = deviceStateHeader.getValue();

		if (!TextUtils.isEmpty(deviceStateStr)) {
			if (DEVICE_STATE_WIPE.equalsIgnoreCase(deviceStateStr)) {
				deviceState = DeviceState.Wipe;
			}
			else if (DEVICE_STATE_LOCK.equalsIgnoreCase(deviceStateStr)) {
				deviceState = DeviceState.Lock;
			}
			else {
				Log.e("getDeviceState", "Received invalid device state: " + deviceStateStr);
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
			}
		}
		else {
			Log.e("getDeviceState", "Received an empty device state string in device state header");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
		}

		return deviceState;
	}

	/**
	 * Unlike getDeviceStatus, a null response or a missing header here yields Unknown rather than
	 * OK.
	 */
	public static DeviceState getDeviceStateFromResponse(HttpResponse response) throws DeliveryServicesException {
		DeviceState deviceState = DeviceState.Unknown;

		if (response != null) {
			Header deviceStateHeader = response.getFirstHeader(DEVICE_STATE_HEADER_KEY);
			if (deviceStateHeader != null) {
				deviceState = getDeviceState(deviceStateHeader);
			}
		}

		return deviceState;
	}

	/**
	 * Maps the app state header ignoring case; for example "enabled" and "ENABLE" both give
	 * Enable. Empty or unknown values throw StatusErrorAppBadState.
	 */
	public static AppState getAppState(Header appStateHeader) throws DeliveryServicesException {
		AppState appState = AppState.Unknown;
		String appStateStr = appStateHeader.getValue();

		if (!TextUtils.isEmpty(appStateStr)) {
			if (APP_STATE_ENABLE.equalsIgnoreCase(appStateStr) || APP_STATE_ENABLED.equalsIgnoreCase(appStateStr)) {
				appState = AppState.Enable;
			}
			else if (APP_STATE_DISABLED.equalsIgnoreCase(appStateStr)) {
				appState = AppState.Disabled;
			}
			else if (APP_STATE_NOT_FOUND.equalsIgnoreCase(appStateStr)) {
				appState = AppState.NotFound;
			}
			else {
				Log.e("getAppState", "Received invalid app state: " + appStateStr);
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAppBadState);
			}

			Log.d("getAppState", "Recieved app state: " + appState.name());
		}
		else {
			Log.e("getAppState", "Received an empty app state string in app state header");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAppBadState);
		}

		return appState;
	}

	/**
	 * Builds "1:<device token>:CitrixReceiver:<address>" from the platform device token and the
	 * service address, then returns its SHA-1 as lowercase hex. The same device and address always
	 * give the same value, while a different address gives a different token.
	 */
	public static String getHashedDeviceTokenForDeviceManagement(Context context, URL serviceAddress) throws NoSuchAlgorithmException {
		if (serviceAddress == null) {
			throw new IllegalArgumentException("Address cannot be null");
		}

		// The raw token comes from the content resolver through DeviceDetails, so a Context must
		// be supplied.
		String deviceToken = DeviceDetails.getDeviceToken(context.getContentResolver());
		StringBuffer deviceTokenSb = new StringBuffer(DEVICE_TOKEN_VERSION_PREFIX);
		deviceTokenSb.append(DEVICE_TOKEN_DELIMETER);
		deviceTokenSb.append(deviceToken);
		deviceTokenSb.append(DEVICE_TOKEN_DELIMETER);
		deviceTokenSb.append(DEVICE_TOKEN_RECEIVER_PREFIX);
		deviceTokenSb.append(DEVICE_TOKEN_DELIMETER);
		deviceTokenSb.append(serviceAddress.toExternalForm());

		String hashedDeviceToken = getSha1Hash(deviceTokenSb.toString());
		return hashedDeviceToken;
	}

	/**
	 * Returns null and logs a wtf entry for a null or empty input instead of hashing it.
	 */
	public static String getSha1Hash(String deviceToken) throws NoSuchAlgorithmException {
		String result = null;

		if (!TextUtils.isEmpty(deviceToken)) {
			result = sha1Hash(deviceToken);
		}
		else {
			//Ideally, this code should never be executed.
			Log.wtf("getSha1Hash", "Token is empty. This should never happen");
		}

		return result;
	}

	private static String sha1Hash( String toHash ) throws NoSuchAlgorithmException {

		byte[] hash;
		// getInstance throws NoSuchAlgorithmException if the platform lacks SHA-1; callers receive
		// it unchanged.
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		// Only as many bytes as the string has characters are hashed
		digest.update(toHash.getBytes(), 0, toHash.length());
		hash = digest.digest();

		// Signum 1 reads the 20 digest bytes as a non-negative number, so toString(16) gives hex
		// digits without a minus sign.
		BigInteger number = new BigInteger(1, hash);
		StringBuilder issuedSignature = new StringBuilder(number.toString(16));

		String issuedSignatureDoubleEncoded = issuedSignature.toString();
		return issuedSignatureDoubleEncoded;
	}

	/**
	 * Reads the hostName column of the given profile, takes just the host part, and asks the
	 * database for profiles on that host that are not WI profiles. Profiles whose addresses differ
	 * only in scheme, port or path therefore match. Returns an empty list, never null, when the
	 * profile is missing, the address is null or the address will not parse.
	 */
	protected static ArrayList<Integer> getProfileIdListWithSameHostAddress(int profileId, ProfileDatabase db) {
		ArrayList<Integer> profileIdList = null;

		Cursor profileCursor = db.getProfileWithColumns(profileId, new String[] {"hostName"});

		if (profileCursor.moveToFirst()) {
			String serverAddressStr = profileCursor.getString(profileCursor.getColumnIndex("hostName"));

			if (serverAddressStr != null) {
				URL addressUrl = null;
				try {
					addressUrl = new URL(serverAddressStr);

					profileIdList = db.getNonWIProfilesWithServerHost(addressUrl.getHost());
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
					Log.e("getProfileIdListWithSameAddress", "Malformed address: Could not get host address from the server address.");
				}
			}
		}

		// The cursor is closed on every path before the list is returned.
		profileCursor.close();
		if (profileIdList == null) {
			profileIdList = new ArrayList<Integer>();
		}

		return profileIdList;
	}

	/**
	 * Marks every managed profile on the same host as wiped: sets the stored device state, clears
	 * saved credentials, flags cached app data as unsafe and collects the profile names for
	 * display. Throws ProfileNotManagedException when the given profile has no device management
	 * entry, marked by -1. Only the given profile is then reset in memory; the others are changed
	 * in the database alone.
	 */
	public static ArrayList<String> handleDeviceWipe(Context context, int profileId,
			ProfileDatabase db) throws ProfileNotManagedException {

		ArrayList<String> accountNamesList = new ArrayList<String>();

		int deviceMngmtId = db.getDeviceManagementId(profileId);

		if(deviceMngmtId == -1) {
			throw new ProfileNotManagedException();
		}

		ArrayList<Integer> profileIdList = DeviceManagementUtility.getProfileIdListWithSameHostAddress(profileId, db);

		for (Integer profId : profileIdList) {
			deviceMngmtId = db.getDeviceManagementId(profId);

			// Profiles on the host without a device management entry are skipped and left
			// untouched.
			if (deviceMngmtId != -1) {
				// The state is stored as the enum ordinal, so reordering DeviceState would change
				// what stored values mean.
				db.setDeviceState(deviceMngmtId, DeviceState.Wipe.ordinal());
				db.clearLoginCredentials(profId);
				db.setSafeToReadCachedAppData(profId, false);
				accountNamesList.add(db.getProfileName(profId));
			}
		}

		DeviceManagementUtility.resetProfileDataOnDeviceWipeOrLock(context,
											profileId, db);

		return accountNamesList;
	}

	/**
	 * Same as handleDeviceWipe but stores the Lock state, and also records Lock as the app lock
	 * state of each affected profile.
	 */
	public static ArrayList<String> handleDeviceLock(Context context, int profileId,
			ProfileDatabase db) throws ProfileNotManagedException {

		ArrayList<String> accountNamesList = new ArrayList<String>();

		int deviceMngmtId = db.getDeviceManagementId(profileId);

		if(deviceMngmtId == -1) {
			throw new ProfileNotManagedException();
		}

		ArrayList<Integer> profileIdList = DeviceManagementUtility.getProfileIdListWithSameHostAddress(profileId, db);

		for (Integer profId : profileIdList) {
			deviceMngmtId = db.getDeviceManagementId(profId);

			if (deviceMngmtId != -1) {
				Log.d("DeviceManagementUtility.handleDeviceLock", "Setting the device state to LOCK");
				db.setDeviceState(deviceMngmtId, DeviceState.Lock.ordinal());
				db.clearLoginCredentials(profId);
				db.setSafeToReadCachedAppData(profId, false);
				accountNamesList.add(db.getProfileName(profId));
				db.setMAMAppLockState(profId, DeviceState.Lock.ordinal());
			}
		}

		DeviceManagementUtility.resetProfileDataOnDeviceWipeOrLock(context,
											profileId, db);

		return accountNamesList;

	}

	/**
	 * If a profile data entry exists for that account in the in-memory profile
	 * data, clear out its state and reload it from the database.
	 * @param profileId profile id to search for
	 */
	public static void resetProfileDataOnDeviceWipeOrLock(Context context, int profileId, ProfileDatabase db) {
		// Does nothing when the profile is not loaded in memory.
		IProfileDataHandler profileDataHandler = InMemoryProfileDataHandler.getInstance();

		if (profileDataHandler.containsProfile(profileId)) {
			ProfileData profileData = profileDataHandler.getProfile(profileId);

			PNAgentCore pnAgentCore = PNAgentCore.getInstance();

			// Check if PNAgentCore has been initialized. If true, forward the call to it to
			// clear out the internal data structures corresponding to this profile. Else,
			// manipulate ProfileData directly.
			if (pnAgentCore != null) {
				// PNAgentCore.getInstance can return null; when it does, the reset below works
				// directly on the handler.
				pnAgentCore.resetProfileDataOnDeviceWipeOrLock(profileData);
			}
			else {
				// Keep the current PN Agent state for the reloaded profile
				PnAgentState pnAgentState = profileData.m_pnAgentState;

				// Clear AG session state
				profileData.clearAGSessionState(context, null);
				// The old entry is removed before the reload; if the reload throws
				// InvalidProfileException the profile stays absent from memory.
				profileDataHandler.deleteProfile(profileId);

				try {

					// Reload the profile from the database
					ProfileProxy profile = new DatabaseBackedProfileProxy(profileId, db);

					ProfileData newProfileData = ProfileData.loadProfileFromDb(context, db, profileId, profile);
					newProfileData.m_pnAgentState = pnAgentState;
					profileDataHandler.addProfile(newProfileData);
				}
				catch (InvalidProfileException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Picks the device state check address for the profile.
	 * @param profileData - The profile data.
	 * @return - The AG device check address, or the SF device check endpoint
	 * address when the StoreFront server is contacted directly.
	 */
	public static URL getDeviceStateCheckAddress(ProfileData profileData) throws MalformedURLException {
		// Profile type 2 always uses the SF address and type 4 uses it only when the network
		// location is Inside; every other type falls through with isAG still true and uses the AG
		// address.
		URL deviceCheckAddress = null;

		// Identify whether the check goes through AG or directly to StoreFront.
		boolean isAG = true;

		switch (profileData.getProfileProxy().getProfileType()) {
		case 2: {
			isAG = false;
			break;
		}

		case 4: {
			//If we are in INSIDE network make a device state connection to SF.
			switch(profileData.m_dsInfo.networkLocation){
				case Inside:{
					Log.d("getDeviceStateCheckAddress", "Network location is inside");
					isAG = false;
					break;
				}
				default:{
					Log.d("getDeviceStateCheckAddress", "Network location is not inside");
					isAG = true;
					break;
				}
			}
			break;

		}
		}

		if (isAG) {
			Log.d("getDeviceStateCheckAddress", "Building AG device state check address from " + profileData.m_defaultGateway);
			// Built from the profile's default gateway, so that field must hold a parsable URL or
			// MalformedURLException is thrown.
			deviceCheckAddress = getAGDeviceStateCheckAddress(profileData.m_defaultGateway);
		}
		else {
			Log.d("getDeviceStateCheckAddress", "Building SF device state check address from " + profileData.m_dsInfo.deviceMgmtInfo.deviceManagementEndpointAddress);
			deviceCheckAddress = getDSDeviceStateCheckAddress(profileData.m_dsInfo.deviceMgmtInfo.deviceManagementEndpointAddress);
		}

		return deviceCheckAddress;
	}

	/**
	 * Rejects null or empty text with a MalformedURLException before parsing, then delegates to
	 * the URL overload.
	 */
	public static URL getDSDeviceStateCheckAddress(String deviceManagementServiceAddress) throws MalformedURLException {

		if (TextUtils.isEmpty(deviceManagementServiceAddress)) {
			Log.e("getDSDeviceStateCheckAddress", "Trying to build SF device state check service address from null or empty string");
			throw new MalformedURLException();
		}

		return getDSDeviceStateCheckAddress(new URL(deviceManagementServiceAddress));
	}


	/**
	 * Keeps scheme, host, port and path and appends /Check, so a path of "/x" becomes "/x/Check".
	 * Query and fragment are dropped; a port of -1 stays -1, meaning the scheme default.
	 */
	public static URL getDSDeviceStateCheckAddress(URL deviceMngmtServiceAddress) throws MalformedURLException {
		if (deviceMngmtServiceAddress == null) {
			Log.e("getDSDeviceStateCheckAddress", "Trying to build SF device state check service address from null");
			throw new MalformedURLException();
		}

		URL deviceStateCheckServiceAddress = new URL(deviceMngmtServiceAddress.getProtocol(), deviceMngmtServiceAddress.getHost(),
				deviceMngmtServiceAddress.getPort(), deviceMngmtServiceAddress.getPath() + DEVICE_CHECK_DS_ADDRESS_ENDPOINT_SUFFIX);

		return deviceStateCheckServiceAddress;
	}

	/**
	 * Keeps the scheme and port of the gateway URL, adds a trailing dot to the host, and replaces
	 * the whole path with the fixed device check path. For a host "h" with path "/p", the result
	 * has host "h." and path "/AGServices/device_check".
	 */
	public static URL getAGDeviceStateCheckAddress(String user_agent_service_root_url) throws MalformedURLException {
		if (TextUtils.isEmpty(user_agent_service_root_url)) {
			Log.e("getAGDeviceStateCheckAddress", "Trying to build AG device state check service address from null");
			throw new MalformedURLException();
		}

		URL agServiceAddress = new URL(user_agent_service_root_url);
		URL deviceStateCheckServiceAddress = new URL(agServiceAddress.getProtocol(), agServiceAddress.getHost() + ".",
				agServiceAddress.getPort(), DEVICE_CHECK_AG_ADDRESS_SUFFIX);

		return deviceStateCheckServiceAddress;
	}

	/**
	 * Joins the names with ", " by appending the separator after each one and cutting the last one
	 * off; for ["a", "b"] the builder holds "a, b, " with length 6, and deleting from 4 to 6
	 * leaves "a, b".
	 */
	public static String getCommaSeparatedAccountNames(ArrayList<String> accountsList) {
		final String COMMA_SEPARATOR = ", ";

		StringBuilder sb = new StringBuilder();

		// A null list is logged and gives an empty string, the same as an empty list.
		if (accountsList != null) {
			for (String account : accountsList) {
				sb.append(account).append(COMMA_SEPARATOR);
			}

			int len = sb.length();

			// Any non-empty builder ends with the separator, so cutting its two characters never
			// removes part of a name.
			if (len > 0) {
				sb.delete(len - COMMA_SEPARATOR.length(), len);
			}
		}
		else {
			Log.e("getCommaSeparatedAccountNames", "Account names list is null");
		}

		return sb.toString();
	}
}
