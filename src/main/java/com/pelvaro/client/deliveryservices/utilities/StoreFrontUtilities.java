/*
 * Static helpers that move store data between the profile database and parsed store information,
 * and prepare details for store requests. Beacons are read per profile, with the store URL and
 * default gateway used as fallbacks. A merge replaces a profile's beacons and gateways, and keeps
 * the previously selected default gateway when the new gateway list still contains it. Other
 * helpers classify subscription state strings, rewrite URLs and add headers when
 * agAuthInfo.bUsingAG is set, copy device management endpoints into ProfileData, and turn a
 * forbidden response's device state into an exception. The class holds no state, so callers pass
 * in the database, lists and maps.
 */
package com.pelvaro.client.deliveryservices.utilities;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.authmanager.networklocation.Beacon;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementEndpoints;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.client.deliveryservices.servicerecord.parser.GatewayInfo;
import com.pelvaro.client.deliveryservices.servicerecord.parser.StoreInfo;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Utility functions used in StoreFront interactions
 */
public class StoreFrontUtilities {

	/**
	 * Used as the regular expression in String.split; it contains no metacharacters, so it matches
	 * literally.
	 */
	private static final String DISCOVERY_PATH = "/discovery";

	/**
	 * The source provider of the store information.  Source information is used when overwriting
	 * gateway information in the database.
	 */
	public enum StoreInformationSource {
		SourceServiceRecord,
		SourceDiscoveryDocument
	}

	/**
	 * Appends to the caller's lists rather than replacing them. Internal beacons come from the
	 * database, or from storeUrl if none are stored. External beacons come from the database, or
	 * from defaultGw if none are stored. A list that is non-empty on entry never gets its
	 * fallback.
	 */
	public static void getBeacons(ProfileDatabase db, int profileid, String storeUrl, String defaultGw, List<Beacon> internalBeaconsList, List<Beacon> externalBeaconsList) {

		Cursor c = db.getAllBeaconsForProfile(profileid, Beacon.BeaconType.Internal.ordinal());
		insertBeaconsFromCursor(c, Beacon.BeaconType.Internal, internalBeaconsList);
		// Each cursor is closed before the variable is reused, so the first query's cursor is not
		// leaked.
		c.close();

		c = db.getAllBeaconsForProfile(profileid, Beacon.BeaconType.External.ordinal());
		insertBeaconsFromCursor(c, Beacon.BeaconType.External, externalBeaconsList);
		c.close();

		// Rows with unparseable addresses were skipped, so a profile whose stored beacons are all
		// malformed still falls back here.
		if (internalBeaconsList.isEmpty()) {
			insertBeacon(storeUrl, Beacon.BeaconType.Internal, internalBeaconsList);
		}

		if (externalBeaconsList.isEmpty()) {
			insertBeacon(defaultGw, Beacon.BeaconType.External, externalBeaconsList);
		}
	}

	/**
	 * A row whose BeaconAddress fails to parse as a URL is logged and skipped, and the loop goes
	 * on with the next row. An empty cursor adds nothing.
	 */
	private static void insertBeaconsFromCursor(Cursor c, Beacon.BeaconType beaconType, List<Beacon> beaconsList) {
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        	try {
				beaconsList.add(new Beacon(c.getString(c.getColumnIndex("BeaconAddress")), beaconType));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On MalformedURLException nothing is added, so the list can stay empty even after a fallback.
	 */
	private static void insertBeacon(String beaconUrl, Beacon.BeaconType beaconType, List<Beacon> beaconsList) {
		try {
			beaconsList.add(new Beacon(beaconUrl, beaconType));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Find all profiles that match this SRID and merge in the store information
	 * @param db The profile database
	 * @param storeInfo The latest store information
	 * @param source The source of the store information (used when overwriting gateway information in the db)
	 * @return the number of profiles that were updated
	 */
	public static int mergeStoreInformationIntoDatabase(ProfileDatabase db, StoreInfo storeInfo, StoreInformationSource source) {
		// Returns the number of rows matching storeInfo.srid, because every matching profile is
		// merged and counted. It returns 0 when none match.
		int storesUpdated = 0;
		Cursor c = db.getStoresWithMatchingSRID(storeInfo.srid, ProfileDatabase.SERVICE_RECORD_QUERY_COLUMNS);
		// The count check and moveToFirst both guard against an empty cursor before column lookups
		// and reads.
		if (c.getCount() > 0 && c.moveToFirst()) {
			int profileIdIndex = c.getColumnIndex("_id");
			while (!c.isAfterLast()) {
				int profileId = c.getInt(profileIdIndex);
				mergeStoreInformationIntoDatabase(db, profileId, storeInfo, source);
				storesUpdated++;
				c.moveToNext();
			}
		}
		c.close();
		return storesUpdated;
	}

	/**
	 * Device management endpoints are written before the store information. The store merge does
	 * not depend on them.
	 */
	public static void mergeStoreInformationIntoDatabase(ProfileDatabase db, int profileId, DeviceManagementEndpoints endpoints, StoreInfo storeInfo, StoreInformationSource source) {
		mergeDeviceManagementInformationIntoDatabase(db, profileId, endpoints);
		mergeStoreInformationIntoDatabase(db,  profileId, storeInfo, source);
	}

	public static void mergeDeviceManagementInformationIntoDatabase(ProfileDatabase db, int profileId, DeviceManagementEndpoints endpoints) {

		// A result of -1 selects the insert branch below, which creates a device management row.
		// Any other value updates the existing row.
		int deviceManagementId = db.getDeviceManagementId(profileId);

		// Empty endpoints leave any existing device management row unchanged.
		if (!endpoints.isEmpty() ) {

			if (deviceManagementId != -1) {
				db.updateDeviceManagementServiceAddress(deviceManagementId, endpoints);
			} else {
				db.insertProfileForDeviceManagement(profileId, endpoints);
			}
		}
	}

	/**
	 * A profileId of -1 is ignored. Otherwise beacons and gateways are fully replaced by those in
	 * storeInfo.
	 */
	public static void mergeStoreInformationIntoDatabase(ProfileDatabase db, int profileId, StoreInfo storeInfo, StoreInformationSource source) {
		if (profileId != -1) {
	    	Log.d("mergeStoreInformationIntoDatabase", "Entry");

			// Read before the removals below, because deleting the gateways would lose the
			// profile's current default.
			GatewayInfo currentDefaultGateway = db.getDefaultGatewayInfo(profileId);

			db.removeAllGatewaysForProfile(profileId);
			db.removeAllBeaconsForProfile(profileId);

	    	for(Beacon beacon : storeInfo.beacons){
	   	        db.insertBeaconEntry(profileId, beacon.beaconType.ordinal(), beacon.url.toExternalForm(), source);
	    	}
	    	db.updateStoreServiceRecordId(profileId, storeInfo.srid);

	    	if (storeInfo.gateways.size() > 0) {
	    		Log.d("mergeStoreInformationIntoDatabase", "Gateways present in service record");

	    		// The profile type is set to 4 when the record has gateways and to 2 in the else
	    		// branch.
	    		db.updateProfileType(profileId, 4);

		    	// Matching uses GatewayInfo.equals against the gateway stored as default. A null
		    	// current default never matches.
		    	GatewayInfo matchGw = findMatchingGateway(currentDefaultGateway, storeInfo.gateways);
	   			if (matchGw != null) {
	   	            Log.d("mergeStoreInformationIntoDatabase","Found already selected gateway is still part of service record - maintaining gateway " + matchGw.name + " as default");
	   	            matchGw.bDefault = true;
	   	            // Clearing every other flag leaves exactly one gateway marked default, so the
	   	            // user's earlier choice wins over the service record's own default.
	   	            clearDefaultFlags(matchGw, storeInfo.gateways);
	   			} else {
		    		Log.d("mergeStoreInformationIntoDatabase","No selected gateway in profile or selected gateway no longer part of service record - using default gatway from service record");
			    	// If the record marks no default, the first gateway becomes the default. For
			    	// gateways [A, B] with no flags set, A is used.
			    	if (storeInfo.getDefaultGateway() == null && !storeInfo.gateways.isEmpty()) {
			    		storeInfo.gateways.get(0).bDefault = true;
			    	}
		    	}

		    	// Each gateway is inserted, and the database id returned for a flagged gateway
		    	// becomes the profile's default. If several carry the flag, the last one inserted
		    	// is kept, because each call overwrites the previous value.
		    	for(GatewayInfo gateway : storeInfo.gateways){
		    		long gatewayId = db.insertGatewayEntry(profileId, gateway.name, gateway.auth, gateway.edition, gateway.rewriteMode.ordinal(), gateway.location.toExternalForm(), source);
		   	        if (gateway.bDefault == true) {
				    	Log.d("mergeStoreInformationIntoDatabase","Setting default gateway " + gateway.name + " into database");
			   	        db.setProfileDefaultGatewayId(profileId, (int) gatewayId);
			   	    }
		   	    }
	    	} else {
	    		Log.d("mergeStoreInformationIntoDatabase","No gateways were defined in the service record");

	    		// -1 clears the profile's default gateway, because no gateways were stored for it.
	    		db.setProfileDefaultGatewayId(profileId, -1);
				db.updateProfileType(profileId, 2);
	    	}
	    }
	}

	/**
	 * Compares by reference, so only the exact object passed as matchGw keeps its flag, even if
	 * other entries are equal to it.
	 */
	private static void clearDefaultFlags(GatewayInfo matchGw, ArrayList<GatewayInfo> gateways) {
		for (GatewayInfo gw : gateways) {
			if (gw != matchGw) {
				gw.bDefault = false;
			}
		}
	}

	/**
	 * Returns the first gateway equal to searchGw, or null when searchGw is null or nothing
	 * matches.
	 */
	private static GatewayInfo findMatchingGateway(GatewayInfo searchGw, ArrayList<GatewayInfo> gateways) {
		GatewayInfo match = null;
		if (searchGw != null) {
			for (GatewayInfo gw : gateways) {
				if (gw.equals(searchGw)) {
					match = gw;
					break;
				}
			}
		}
		return match;
	}

	/**
	 * Keeps the text before the first "/discovery". For example, a URL ending "/store/discovery"
	 * yields the same URL ending "/store". Without the substring, the whole URL is returned
	 * unchanged.
	 */
	public static String getStoreAddressForDiscoveryAddress(URL discUrl) {
		String storeAddress = discUrl.toExternalForm();
		String split[] = storeAddress.split(DISCOVERY_PATH);

		if (split.length > 0) {
			storeAddress = split[0];
		}

		return storeAddress;
	}

	/**
	 * True for six states, including pending and denied, so a requested app counts as a favourite
	 * even before approval. Null or unknown states give false, because equals is called on the
	 * literals.
	 */
	public static boolean isFavoriteBasedOnSubscriptionState(String subscriptionState) {
		boolean bFavorite = false;
		if (
			"subscribed".equals(subscriptionState) ||
			"approved".equals(subscriptionState) ||
			"subscribedPendingUnsubscribe".equals(subscriptionState) ||
			"pending".equals(subscriptionState) ||
			"pendingUnsubscribe".equals(subscriptionState) ||
			"denied".equals(subscriptionState)) {

			bFavorite = true;
		}
		return bFavorite;
	}

	public static boolean isSubscriptionDenied(String subscriptionState) {
		return "denied".equals(subscriptionState);
	}

	public static boolean isSubscribedOrApproved(String subscriptionState) {
		return "approved".equals(subscriptionState) || "subscribed".equals(subscriptionState);
	}

	/**
	 * These three states are a subset of the favourite states, so such apps are listed but shown
	 * blurred.
	 */
	public static boolean isApplicationIconBlurred(String subscriptionState) {
		return "pending".equals(subscriptionState) || "pendingUnsubscribe".equals(subscriptionState) || "denied".equals(subscriptionState);
	}

	/**
	 * Throws MalformedURLException if url cannot be parsed. Otherwise it returns the possibly
	 * rewritten URL in string form.
	 */
	public static String getTranslatedUrl(String url, AGAuthenticationInfo agAuthInfo) throws MalformedURLException {
		return getTranslatedUrl(new URL(url), agAuthInfo).toExternalForm();
	}

	/**
	 * agAuthInfo must be non-null here, unlike in addHeaders. Without bUsingAG the same URL object
	 * is returned.
	 */
	public static URL getTranslatedUrl(URL url, AGAuthenticationInfo agAuthInfo) throws MalformedURLException {
		URL translatedUrl = url;
		if (agAuthInfo.bUsingAG) {
			translatedUrl = agAuthInfo.urlRewriter.translateUrl(url);
		}

		return translatedUrl;
	}

	public static Map<String, String> getHeaders(AGAuthenticationInfo agAuthInfo, String deviceId) {
		Map<String, String> headers = new HashMap<String, String>();

		addHeaders(headers, agAuthInfo, deviceId);

		return headers;
	}

	/**
	 * Adds to the caller's map and overwrites keys already present. A null agAuthInfo is
	 * tolerated. The device ID header is added only when deviceId is neither null nor empty.
	 */
	public static void addHeaders(Map<String, String> headers, AGAuthenticationInfo agAuthInfo, String deviceId) {

		if (agAuthInfo != null && agAuthInfo.bUsingAG) {
			agAuthInfo.addAGHeaders(headers);
		}

		if (!TextUtils.isEmpty(deviceId)) {
			Log.d("addHeaders", "adding device ID to request");
			headers.put("X-Citrix-Device-ID", deviceId);
		}
	}

	public static String getCurrentOSVersion() {

		String osVersion = Build.VERSION.RELEASE;
		return osVersion;
	}

	/**
	 * Leaves profileData untouched when dmEndpoints is empty. Each endpoint that is present is
	 * copied. The policy and ticket service URLs are stored as strings, the others as endpointUrl
	 * values.
	 */
	public static void addDeviceMgmtEndpointsInfoToProfileData(ProfileData profileData, DeviceManagementEndpoints dmEndpoints) {
		if (!dmEndpoints.isEmpty()) {
			Endpoint deviceMgmtEndpoint = dmEndpoints.deviceRegistrationServiceEndpoint;

			if (deviceMgmtEndpoint != null) {
				profileData.m_dsInfo.deviceMgmtInfo.deviceManagementEndpointAddress = deviceMgmtEndpoint.endpointUrl;
			}

			Endpoint policyServiceEndpoint = dmEndpoints.policyServiceEndpoint;
			if (policyServiceEndpoint != null) {
				profileData.m_dsInfo.policyServiceUrl = policyServiceEndpoint.endpointUrl.toString();
			}

			Endpoint keyManagementServiceEndpoint = dmEndpoints.keyManagementServiceEndpoint;
			if (keyManagementServiceEndpoint != null) {
				profileData.m_dsInfo.deviceMgmtInfo.keyManagementServiceAddress = keyManagementServiceEndpoint.endpointUrl;
			}

			Endpoint sharefileTokenServiceEndpoint = dmEndpoints.sharefileTokenServiceEndpoint;
			if (sharefileTokenServiceEndpoint != null) {
				profileData.m_dsInfo.deviceMgmtInfo.sharefileTokenServiceAddress = sharefileTokenServiceEndpoint.endpointUrl;
			}

			Endpoint staTicketServiceEndpoint = dmEndpoints.staTicketServiceEndpoint;
			if (staTicketServiceEndpoint != null) {
				profileData.m_dsInfo.staTicketServiceUrl = staTicketServiceEndpoint.endpointUrl.toString();
			}
		}
	}

	/**
	 * Reads the device state from the response. Lock and Wipe map to their own statuses, and every
	 * other state maps to defaultAsyncTaskStatus.
	 */
	public static DeliveryServicesException getDSExceptionForForbiddenResponse(HttpResponse response,
			AsyncTaskStatus defaultAsyncTaskStatus) {

		DeliveryServicesException dsException;

		// DeviceManagementUtility.getDeviceStateFromResponse can throw a DeliveryServicesException; in that case
		// the thrown exception is returned as is.
		try {

			DeviceAndAppStateResult.DeviceState state = DeviceManagementUtility.getDeviceStateFromResponse(response);

			Log.d("getDSExceptionForForbiddenResponse", "Received device state: " + state.name());

			switch(state) {
				case Lock:
					dsException = new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusLocked);
					break;

				case Wipe:
					dsException = new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusWiped);
					break;

				default:
					dsException = new DeliveryServicesException(defaultAsyncTaskStatus);
					break;
			}

		} catch (DeliveryServicesException e) {
			e.printStackTrace();
			dsException = e;
		}

		return dsException;
	}
}
