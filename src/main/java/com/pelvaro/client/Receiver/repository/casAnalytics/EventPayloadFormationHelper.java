/*
 * Queues analytics events as rows of a content-provider table and later drains them. Each stored
 * row is loaded into the singleton's fields, wrapped with common and device headers, uploaded
 * through EventHubHelper, and then deleted or rewritten as that helper decides.
 * createEventSpecificPayload builds the per-event JSON that callers store, and onPayloadInsert
 * walks every stored row. mEventType, mTimeStamp, mEventSpecificPayload and mStoreId hold only the
 * row currently being sent, and createPayload and getCommonHeaders read them. setStore has to run
 * before draining, because the store supplies the user name and is handed to the uploader.
 */
package com.pelvaro.client.Receiver.repository.casAnalytics;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.pelvaro.client.Constants;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Receiver.config.Config;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Util;
import com.pelvaro.client.VERSION;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPayloadFormationHelper {

	private static final String TAG = "PayloadFormationHelper";

	// database URI
	private static Uri mContentUri = Uri
			.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");

	/**
	 * Set through setStore and shared by every caller of the singleton; getCommonHeaders reads the
	 * user name from it, and a null store throws inside that method's try, which makes it return
	 * null.
	 */
	private Store mCurStore;

	/**
	 * Scratch state for the row being processed, written by onPayloadInsert before each
	 * sendAndDeletePayload call.
	 */
	private String mEventType;
	private String mTimeStamp;
	private String mEventSpecificPayload;
	private String mStoreId;

	/**
	 * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this class.
	 */
	private static class LazyHolder {
		static final EventPayloadFormationHelper INSTANCE = new EventPayloadFormationHelper();
	}

	public static EventPayloadFormationHelper getInstance() {
		return LazyHolder.INSTANCE;
	}

	private EventPayloadFormationHelper() {
	}

	public void setStore(Store store) {
		mCurStore = store;
	}

	/**
	 * Rows are matched on the TimeStamp column alone, so every row with the same timestamp is
	 * removed together. Failures are only logged.
	 */
	public void deletePayloadEntryFromProvider(Context ctx, String timeStamp) {

		// define selection criteria
		String mSelection = "TimeStamp = ?";
		String[] mSelectionArgs = { timeStamp };

		try {
			int rowsCont = ctx.getContentResolver().delete(mContentUri, mSelection, mSelectionArgs);
			Log.i(TAG, "Deletion status : " + ((rowsCont > 0) ? "Success" : "Fail"));

			// The row fields are cleared after a delete, but mStoreId is not; the next row of
			// onPayloadInsert overwrites all four anyway.
			mEventType = null;
			mTimeStamp = null;
			mEventSpecificPayload = null;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Replaces only the Payload column of rows with this timestamp; a null payload skips the
	 * update, so the row keeps its old contents.
	 */
	private void UpdatePayloadEntryInProvider(Context ctx, String timeStamp, JSONObject payload) {

		// define selection criteria
		String mSelection = "TimeStamp = ?";
		String[] mSelectionArgs = { timeStamp };

		ContentValues values = new ContentValues();
		if (payload != null) {
			try {

				values.put("Payload", payload.toString());
				ctx.getContentResolver().update(mContentUri, values, mSelection, mSelectionArgs);

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Drains the whole table: the empty selection with no arguments matches every row, and the
	 * rows come back in provider order because no sort is given.
	 */
	public void onPayloadInsert() {

		Context ctx = CitrixApplication.getInstance().getContext();
		// projection
		final String[] mProjection =
				{ "StoreId", "EventType", "Payload", "TimeStamp" };

		// define selection criteria
		final String mSelection = "";
		final String[] mSelectionArgs = {};

		final String mSortOrder = null;

		Cursor cursor = null;
		try {
			// query the payload entry
			cursor = ctx.getContentResolver().query(mContentUri, mProjection
					, mSelection, mSelectionArgs, mSortOrder);

			if (cursor != null && cursor.moveToFirst()) {
				do {

					// Column indexes are looked up by name on each pass and copied into fields,
					// because sendAndDeletePayload and the header builders read the fields and not
					// the cursor.
					mEventType = cursor.getString(cursor.getColumnIndex("EventType"));
					mTimeStamp = cursor.getString(cursor.getColumnIndex("TimeStamp"));
					mEventSpecificPayload = cursor.getString(cursor.getColumnIndex("Payload"));
					mStoreId = cursor.getString(cursor.getColumnIndex("StoreId"));

					// prepare & send a payload to EventHub
					sendAndDeletePayload(ctx);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * A timestamp more than five days from now counts as stale, and its row is deleted without an
	 * upload. Rows still in range are built and sent. After that, the uploader's getDelPayloadRow
	 * flag decides whether the row is deleted or rewritten with the built payload.
	 */
	private void sendAndDeletePayload(Context ctx) {

		JSONObject payload = null;
		EventHubHelper eventHubHelper = new EventHubHelper(mCurStore);
		boolean retStatus = false;

		// check if time stamp is valid or not
		if (isValidTimeStamp(mTimeStamp)) {

			// create final payload to send to the EventHub
			payload = createPayload();

			// An empty object (the stored payload was null or could not be parsed) and a null one
			// (a mandatory header was missing) are both skipped with a log line.
			if (!isNullOrEmpty(payload)) {

				Log.i(TAG, "Final payload to be sent to event hub : " + payload);

				// create EventHub request
				retStatus = eventHubHelper.uploadToEventHub(mStoreId, payload);
				if (retStatus) {
					Log.i(TAG, "Event : " + mEventType + " - successfully uploaded to eventhub");
				} else {
					Log.e(TAG, "Event : " + mEventType + " - unable to upload to eventhub");
				}
			} else {
				Log.e(TAG, "Final payload to be sent to event hub was empty");
			}
		} else {
			// A stale row is deleted here. The flag check below can still call delete again, or
			// call update with a null payload, which does nothing.
			deletePayloadEntryFromProvider(ctx, mTimeStamp);
		}

		// mark it for delete - if required
		if (eventHubHelper.getDelPayloadRow()) {
			deletePayloadEntryFromProvider(ctx, mTimeStamp);
		} else {
			// When the uploader does not ask for deletion, the row is kept, holding the fully
			// built payload, so a later drain resends that version.
			UpdatePayloadEntryInProvider(ctx, mTimeStamp, payload);
		}
	}

	/**
	 * A stored payload that already has a USER key is treated as complete and sent unchanged.
	 * Otherwise the common headers form the top level, and the product headers merged with the
	 * event JSON go under "payload". It returns null if either header set is null, and an empty
	 * object if there is no stored payload or it fails to parse.
	 */
	private JSONObject createPayload() {

		JSONObject finalPayload = new JSONObject();
		try {

			if (mEventSpecificPayload != null) {

				JSONObject eventSpecificHeaders = new JSONObject(mEventSpecificPayload);

				// check if event specific header contains "user" header
				if (eventSpecificHeaders.has(CasEventStructure.CasCommonHeaders.USER)) {
					finalPayload = eventSpecificHeaders;
				} else {
					finalPayload = getCommonHeaders();
					JSONObject prodSpecificHeaders = createProductSpecificHeaders();

					// if any of the common or product specific headers are null
					if (finalPayload != null && prodSpecificHeaders != null) {
						// mergeJSONObjects writes the event keys into the product-header object,
						// so an event key with the same name replaces the product header.
						finalPayload.put("payload", mergeJSONObjects(prodSpecificHeaders, eventSpecificHeaders));
					} else {
						finalPayload = null;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return finalPayload;
	}

	/**
	 * Only null, an empty String and an empty JSONObject count as empty; any other non-null
	 * object, such as a Boolean, never does.
	 */
	private boolean isNullOrEmpty(Object obj) {

		if (obj instanceof String && ((String) obj).isEmpty()) {
			return true;
		} else if (obj instanceof JSONObject && ((JSONObject) obj).length() == 0) {
			return true;
		} else if (obj == null) {
			return true;
		}
		return false;
	}

	/**
	 * Each header is added only when its value is non-empty. If a value is empty and its
	 * *_mandatory flag is set, the whole result becomes null, so one missing mandatory field
	 * cancels the event. Exceptions also give null.
	 */
	private JSONObject getCommonHeaders() {
		JSONObject commonHeaders = new JSONObject();
		// Always written as the VER header; it is never read from the row.
		int ver = 1; // default value
		try {
			String type = mEventType;
			String prod = "XA.Receiver.Android";
			String prodVer = VERSION.getVersionString();
			String schema = "https://cas.pelvaro.com/schemas/event.json";
			String dvc = android.os.Build.SERIAL;
			// A fresh random UUID for each build, so a row that is resent gets a new ID every
			// time.
			String id = java.util.UUID.randomUUID().toString();
			String st = mTimeStamp;
			String ip = CitrixApplication.getInstance().getLocalIp();
			String userName = mCurStore.getFullUserName();

			JSONObject user = new JSONObject();
			user.put(CasEventStructure.CasCommonHeaders.USER_SAMACCOUNT_NAME, userName);

			JSONObject token = new JSONObject();
			// With org.json, put with a null value removes the key, so this object stays empty.
			// TOKEN is then omitted, or the result is nulled if token_mandatory is set.
			token.put(CasEventStructure.CasCommonHeaders.TOKEN, null);

			commonHeaders.put(CasEventStructure.CasCommonHeaders.VER, ver);
			commonHeaders.put(CasEventStructure.CasCommonHeaders.PRODUCT, prod);
			commonHeaders.put(CasEventStructure.CasCommonHeaders.SCHEMA, schema);

			if (!isNullOrEmpty(type)) {
				commonHeaders.put(CasEventStructure.CasCommonHeaders.TYPE, type);
			} else {
				if (CasEventStructure.CasCommonHeaders.type_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(prodVer)) {
				commonHeaders.put(CasEventStructure.CasCommonHeaders.PROD_VER, prodVer);
			} else {
				if (CasEventStructure.CasCommonHeaders.prodVer_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(dvc)) {
				commonHeaders.put(CasEventStructure.CasCommonHeaders.DEVICE, dvc);
			} else {
				if (CasEventStructure.CasCommonHeaders.dvc_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(id)) {
				commonHeaders.put(CasEventStructure.CasCommonHeaders.ID, id);
			} else {
				if (CasEventStructure.CasCommonHeaders.id_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(st)) {
				commonHeaders.put(CasEventStructure.CasCommonHeaders.STD_TIME, st);
			} else {
				if (CasEventStructure.CasCommonHeaders.st_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(ip)) {
				commonHeaders.put(CasEventStructure.CasCommonHeaders.IP, ip);
			} else {
				if (CasEventStructure.CasCommonHeaders.ip_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(user)) {
				commonHeaders.put(CasEventStructure.CasCommonHeaders.USER, user);
			} else {
				if (CasEventStructure.CasCommonHeaders.user_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(token)) {
				commonHeaders.put(CasEventStructure.CasCommonHeaders.TOKEN, token);
			} else {
				if (CasEventStructure.CasCommonHeaders.token_mandatory) {
					commonHeaders = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in createCommonHeaders: " + e.toString());
			commonHeaders = null;
		}
		return commonHeaders;
	}

	/**
	 * Builds device-level headers that follow the same rule: skip empty values, or return null
	 * when a mandatory one is empty. The jail-broken header is added only when the device looks
	 * rooted, so a non-rooted device sends no such key.
	 */
	private JSONObject createProductSpecificHeaders() {
		Context ctx = CitrixApplication.getInstance().getContext();
		String deviceId = Config.DEVICE_ID;
		String platformExtraInfo = "Phone";
		if (Platform.isTabletDevice(ctx)) {
			platformExtraInfo = "Tablet";
		}
		String jailBroken;
		if (isDeviceRooted(ctx)) {
			jailBroken = "yes";
		} else {
			jailBroken = "no";
		}

		String os = android.os.Build.VERSION.RELEASE;

		// A null time zone (from an exception in getDeviceTimeZone) counts as empty and reaches
		// the timezone_mandatory check below.
		JSONObject timezone = getDeviceTimeZone();
		JSONObject prodSpecificHeaders = new JSONObject();

		try {
			if (!isNullOrEmpty(deviceId)) {
				prodSpecificHeaders.put(CasEventStructure.CommonEventHeaders.DEVICEID, deviceId);
			} else {
				if (CasEventStructure.CommonEventHeaders.deviceId_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(platformExtraInfo)) {
				prodSpecificHeaders.put(CasEventStructure.CommonEventHeaders.PLATFORM_EXTRA_INFO, platformExtraInfo);
			} else {
				if (CasEventStructure.CommonEventHeaders.platformExtraInfo_mandatory) {
					return null;
				}
			}

			// Runs all of the root checks a second time, including the package scan and the PATH
			// walk.
			if (isDeviceRooted(ctx)) {
				prodSpecificHeaders.put(CasEventStructure.CommonEventHeaders.JAIL_BROKEN, jailBroken);
			}

			if (!isNullOrEmpty(os)) {
				prodSpecificHeaders.put(CasEventStructure.CommonEventHeaders.OS, os);
			} else {
				if (CasEventStructure.CommonEventHeaders.os_mandatory) {
					return null;
				}
			}

			if (!isNullOrEmpty(timezone)) {
				prodSpecificHeaders.put(CasEventStructure.CommonEventHeaders.TIMEZONE, timezone);
			} else {
				if (CasEventStructure.CommonEventHeaders.timezone_mandatory) {
					prodSpecificHeaders = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in createCommonHeaders: " + e.toString());
			prodSpecificHeaders = null;
		}
		return prodSpecificHeaders;
	}

	/**
	 * Produces the string callers store as the Payload column. Only ACCOUNTS_LOGON has a builder;
	 * any other type logs and returns "{}". A null from the builder becomes a null string.
	 */
	public String createEventSpecificPayload(Constants.CasEvents eventType) {
		JSONObject payload = new JSONObject();

		switch (eventType) {
		case ACCOUNTS_LOGON:
			payload = generatePayloadAccountLogon();
			break;
		default:
			Log.e(TAG, "Unknown eventType");
		}

		return (payload != null) ? payload.toString() : null;
	}

	/**
	 * An empty location object (no last known fix) is treated like a missing one, so the logon
	 * payload is "{}" unless location_mandatory turns it into null.
	 */
	private JSONObject generatePayloadAccountLogon() {
		JSONObject location = getLocation();

		JSONObject payloadAccLogon = new JSONObject();
		try {

			if (!isNullOrEmpty(location)) {
				payloadAccLogon.put(CasEventStructure.Accounts_Logon.LOCATION, location);
			} else {
				if (CasEventStructure.Accounts_Logon.location_mandatory) {
					payloadAccLogon = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to get event specific payload info for Acount.Logon event type : " + e.toString());
			payloadAccLogon = null;
		}
		return payloadAccLogon;
	}

	/**
	 * Uses the network provider's cached fix without requesting a new one. With no fix it returns
	 * an empty object, and a permission or JSON failure gives null. A failed reverse geocode keeps
	 * the latitude and longitude and only drops the estimated address.
	 */
	private JSONObject getLocation() {
		JSONObject locInfo = new JSONObject();
		try {

			Context ctx = CitrixApplication.getInstance().getContext();

			LocationManager locationManager = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (location != null) {

				double longitude = location.getLongitude();
				double latitude = location.getLatitude();

				locInfo.put(CasEventStructure.Accounts_Logon.LOCATION_LATITUDE, latitude);
				locInfo.put(CasEventStructure.Accounts_Logon.LOCATION_LONGITUDE, longitude);

				// find address information
				try {
					Geocoder geocoder;
					List<Address> addresses;
					geocoder = new Geocoder(CitrixApplication.getInstance().getContext(), Locale.getDefault());
					// Asks for at most one address and uses the first line of the first result.
					addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses.size() != 0) {
						locInfo.put(CasEventStructure.Accounts_Logon.LOCATION_ESTIMATED, addresses.get(0).getAddressLine(0));
					}
				} catch (Exception eGeo) {
					Log.e(TAG, "Exception in - getLocation - onLocationChanged : " + eGeo.toString());
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Unable to get location info : " + e.toString());
			locInfo = null;
		} catch (JSONException e) {
			Log.e(TAG, "Unable to get location info : " + e.toString());
			locInfo = null;
		} catch (Exception e) {
			Log.e(TAG, "Unable to get location info : " + e.toString());
			locInfo = null;
		}
		return locInfo;
	}

	/**
	 * Valid means the timestamp is within five days of now, in either direction. For example, 4
	 * days old gives about 345,600,000 ms, which is under 432,000,000 and valid, while 6 days old
	 * is not. A null or unparsable string returns false.
	 */
	public boolean isValidTimeStamp(String timeInUTC8601) {
		boolean isValid = false;
		try {

			if (timeInUTC8601 != null) {

				// Both timestamps are parsed with the same pattern and default zone, so any zone
				// shift applies to both and cancels out of the difference.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Date d1 = df.parse(timeInUTC8601);

				Date d2 = df.parse(Util.getTimeStampInUTC8601());

				// 1000*60*60*24*5 = 432,000,000, which still fits in an int before it is widened
				// to long.
				final long MILLIS_PER_5DAYS = 1000 * 60 * 60 * 24 * 5;

				// MILLIS_PER_5DAYS days = 432000000 miliseconds
				if (Math.abs(d1.getTime() - d2.getTime()) < MILLIS_PER_5DAYS) {
					isValid = true;
				} else {
					isValid = false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in isValidTimeStamp method : " + e.toString());
		}
		return isValid;
	}

	/**
	 * The bias is minutes to add to local time to get UTC. For UTC+5:30, ZONE_OFFSET is 19,800,000
	 * ms, so the bias is -330; with an active one-hour DST offset (3,600,000 ms) it becomes -390
	 * and DST is "yes". Any exception returns null.
	 */
	private JSONObject getDeviceTimeZone() {

		try {
			JSONObject object = new JSONObject();
			TimeZone timeZone = TimeZone.getDefault();

			object.put(CasEventStructure.CommonEventHeaders.TIMEZONE_NAME, timeZone.getDisplayName());

			Calendar calendar = Calendar.getInstance(Locale.ENGLISH);

			int bias = -(calendar.get(Calendar.ZONE_OFFSET) / 60000);

			int dstOffset = calendar.get(Calendar.DST_OFFSET);

			if (dstOffset > 0) {
				bias -= dstOffset / 60000;
			}

			object.put(CasEventStructure.CommonEventHeaders.TIMESZONE_BIAS, bias);

			object.put(CasEventStructure.CommonEventHeaders.TIMEZONE_DST, ((dstOffset > 0) ? "yes" : "no"));

			return object;

		} catch (Exception e) {
			Log.e(TAG, "Exception in getDeviceTimeZone: " + e.toString());
		}

		return null;
	}

	/**
	 * Copies every key of json2 into json1 and returns json1, so the first argument is modified in
	 * place and json2 wins on duplicate keys. It returns null if copying throws.
	 */
	private static JSONObject mergeJSONObjects(JSONObject json1, JSONObject json2) {

		try {
			// add keys from json2 to json1
			@SuppressWarnings("unchecked") Iterator<String> allKeys = json2.keys();
			String curKey;
			while (allKeys.hasNext()) {
				curKey = allKeys.next().toString();
				json1.put(curKey, json2.get(curKey));
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception in mergeJSONObjects : " + e.toString());
			json1 = null;
		}
		return json1;
	}

	private static boolean isDeviceRooted(Context context) {

		// All three checks run before they are combined, so each one logs its result even when an
		// earlier one already reports root.
		boolean buildTestFlag = isTestBuild();
		boolean superUserTestFlag = isSuperUserAppInstalled(context);
		boolean suInPathTestFlag = isSuInPath();

		if (buildTestFlag) {
			Log.w(TAG, "BuildTag Test advisory ----- > is probably rooted");
		} else {
			Log.i(TAG, "BuildTag Test ----- > is NOT rooted");
		}
		if (superUserTestFlag) {
			Log.w(TAG, "SuperUser APKs Test advisory ---- > is probably rooted");
		} else {
			Log.i(TAG, "SuperUser APKs Test ---- > is NOT rooted");
		}
		if (suInPathTestFlag) {
			Log.w(TAG, "su In Path Test --- > is rooted");
		} else {
			Log.i(TAG, "su In Path Test --- > is NOT rooted");
		}

		return buildTestFlag || superUserTestFlag || suInPathTestFlag;
	}

	/**
	 * True only when Build.TAGS contains "test-keys"; a null tags value counts as not rooted.
	 */
	private static boolean isTestBuild() {
		String buildTags = android.os.Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A superuser APK at the fixed system path is enough. Otherwise it scans the installed apps,
	 * skipping system and updated-system apps, and reports the first package name that ends in a
	 * listed suffix. For example, "com.example.busybox" matches because "[\w.]+" takes
	 * "com.example." and the name ends in "busybox".
	 */
	private static boolean isSuperUserAppInstalled(Context ctx) {
		File file = new File("/system/app/Superuser.apk");
		if (file.exists()) {
			return true;
		} else {
			PackageManager pm = ctx.getPackageManager();
			Pattern rootAPKs = Pattern
					.compile("[\\w\\.]+(unrooting4nakyup|hidemyroot|superuser|su|supersu|otarootkeeper|rommanger|busybox)$");

			List<ApplicationInfo> packages = pm.getInstalledApplications(0x00000080);
			for (ApplicationInfo packageInfo : packages) {
				if ((packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))
						!= 0) {
					continue;
				}

				String pkgName = packageInfo.packageName;
				if (rootAPKs.matcher(pkgName).matches()) {
					Log.w(TAG, "Found an APK requiring rooted device: " + pkgName);
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Splits PATH on ':' and checks each directory for an executable "su" or "mu". The loop does
	 * not stop at a hit, so every executable found is logged before it returns true.
	 */
	private static boolean isSuInPath() {
		boolean ret = false;
		Map<String, String> env = System.getenv();
		if (env != null) {
			String path = env.get("PATH");
			if (path != null) {
				String dirs[] = path.split(":");
				for (String dir : dirs) {
					String suPath = dir + "/su";
					File suFile = new File(suPath);
					String muPath = dir + "/mu";
					File muFile = new File(muPath);
					if (suFile != null && suFile.canExecute()) {
						Log.w(TAG, "Root detection - Found executable SU in path: " + suPath);
						ret = true;
					}
					if (muFile != null && muFile.canExecute()) {
						Log.w(TAG, "Root Detection - Found executable MU in path: " + muPath);
						ret = true;
					}
				}
			}
		}
		return ret;
	}
}
