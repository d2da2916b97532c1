/*
 * Builds JSON telemetry payloads for analytics events and uploads events that were stored earlier.
 * The create…Payload methods turn event details into small JSON strings for storage.
 * processStoredEvents reads every stored row (StoreId, EventType, Payload, TimeStamp) from a
 * content provider and copies each row into the singleton's fields. processEvent then wraps the
 * row's event JSON with a common envelope, device headers and, for some events, session-launch
 * data, and passes it to EventHubUploader. Afterwards the row is deleted if it was sent, or its
 * Payload is rewritten. Because the helpers read the per-row fields rather than taking arguments,
 * they only produce meaningful output while processStoredEvents is iterating.
 */
package app.payload;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;

import app.factory.ServiceFactory2;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.casAnalytics.CasEventStructure;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.StoreUserNameProvider;
import com.pelvaro.common.uihdx.constants.Constants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadFormationHelper {

    /**
     * Event-specific JSON text of the row being processed; set per row by processStoredEvents and
     * cleared by deleteStoredEvent.
     */
    private String payloadJson;
    String storeId;
    /**
     * Event name of the current row; it becomes the envelope's "type" and selects whether
     * session-launch data is merged (isTrackedEvent).
     */
    String eventType;
    /**
     * Timestamp of the current row, in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form; it is also the row
     * key for every update and delete ("TimeStamp = ?").
     */
    String timeStamp;
    /**
     * Every query, update and delete in this class goes through this single provider URI.
     */
    private static android.net.Uri contentUri = android.net.Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");
    /**
     * Set only through setStore; passed to each EventHubUploader and used by getUserAccountName
     * for the store nickname.
     */
    Store store;
    /**
     * Endpoint handed to CasPublicIpProvider in createCommonPayload to obtain the publicIPv4 and
     * publicIPv6 values.
     */
    String locateIpUrl = "https://ip-locator.example/api/locateip";

    /**
     * Private, so getInstance's holder is the only place an instance is made.
     */
    private PayloadFormationHelper() {
    }

    /**
     * The JVM initializes InstanceHolder once, on first access, so every caller shares one object
     * and therefore shares the per-row fields above.
     */
    public static PayloadFormationHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Helper class to hold the singleton instance.
     * The instance is created when this class is first referenced.
     */
    private static abstract class InstanceHolder {
        static final PayloadFormationHelper instance = new PayloadFormationHelper();
    }

    /**
     * Uploads the current event if its timestamp is still valid, then deletes the stored event
     * or updates its stored payload.
     *
     * @param context
     */
    private void processEvent(Context context) {
        // Stays null when the timestamp is stale, so the later updateStoredPayload call leaves the
        // row alone.
        JSONObject payload = null;
        // A fresh uploader per event, so isSent below reflects only this event's attempt.
        EventHubUploader eventHubUpdater = new EventHubUploader(store);
        boolean statusOfUpload = false;

        // False for a null or unparsable timestamp, or for one that is 5 or more days from now.
        boolean isValidTimeStamp = isValidTimeStamp(timeStamp);
        if(isValidTimeStamp){
          // buildPayload returns null when a mandatory field is missing, or an empty object when
          // payloadJson is null or unparsable; isNullOrEmpty rejects both, so nothing is uploaded.
          payload = buildPayload();
            if (!isNullOrEmpty(payload)) {
                statusOfUpload = eventHubUpdater.uploadToEventHub(storeId, payload);
                if (statusOfUpload) {
                    AppLogger.warn("PayloadFormationHelper", "Event : " + eventType + " - successfully uploaded to eventhub");
                } else {
                    AppLogger.info("PayloadFormationHelper", "Event : " + eventType + " - unable to upload to eventhub");
                }
            } else {
                AppLogger.info("PayloadFormationHelper", "Final payload to be sent to event hub was empty");
            }
        }
        else{
            //Delete the stale payload and reset field parameters
            deleteStoredEvent(context,timeStamp);
        }
        // If the upload was not attempted or failed, the row is kept with the rebuilt payload so
        // the next processStoredEvents run retries it.
        if (eventHubUpdater.isSent()) {
            deleteStoredEvent(context, timeStamp);
        } else {
            updateStoredPayload(context, timeStamp, payload);
        }
    }

    /**
     * @param context
     * @param timeStamp
     * This method updates backup payload if event upload fails.
     * So, when the next fetch is attempted it uses the updated payload
     */
    private void updateStoredPayload(Context context, String timeStamp, JSONObject updatedPayload) {
        // The timestamp is the only key, so every row sharing this timestamp gets the same
        // Payload.
        String[] args = {timeStamp};
        ContentValues values = new ContentValues();
        try {
                // A null payload (stale timestamp or failed build) leaves the stored JSON as it
                // was.
                if (updatedPayload != null) {
                    values.put("Payload", updatedPayload.toString());
                    // Only the Payload column changes. If the rebuilt JSON has a top-level "user"
                    // key, the next buildPayload sends it unchanged instead of wrapping it again.
                    context.getContentResolver().update(contentUri, values, "TimeStamp = ?", args);
                }
        } catch (Exception e) {
            AppLogger.info("PayloadFormationHelper", e.toString());
        }
    }

    /**
     * Builds the full payload for event publication - includes common headers and event specific
     * information
     *
     * @return the build payload combining event and common headers
     */
    private JSONObject buildPayload() {
        // Starts as an empty object, so a null payloadJson or a parse error yields {}, which
        // processEvent treats as nothing to send.
        JSONObject finalPayload = new JSONObject();
        JSONObject headers;
        try {
            if (payloadJson != null) {
                // An unparsable stored string throws JSONException; the catch below then returns
                // whatever finalPayload holds at that point.
                JSONObject eventSpacificTelemetry = new JSONObject(payloadJson);
                // launchSource is added before the branch, so it appears both in payloads sent as
                // they are and in wrapped ones.
                addLaunchSource(eventSpacificTelemetry, AndroidUtil.isIcaSridKey(storeId)); //adding logic to differentiate web launch and in app launch based on SRID

                //Below logic adds common payload and headers when there is no "user" key
                if (!eventSpacificTelemetry.has("user")) {
                    String userName = "";
                    // The event's own session-userName is used for web launches; for in-app
                    // launches addUserInfo and createSessionLaunchPayload replace it with
                    // getUserAccountName.
                    if (eventSpacificTelemetry.has("session-userName")) {
                        userName = eventSpacificTelemetry.getString("session-userName");
                    }

                    finalPayload = createCommonPayload(userName);
                    headers = createCommonHeaders();
                    // Null from either builder means a mandatory field was missing or building
                    // threw, so the whole event is dropped for this pass.
                    if (finalPayload == null || headers == null) {
                        return null;
                    }
                    // Event keys overwrite header keys with the same name; for example, an event
                    // "os" value would replace the device "os" header.
                    JSONObject result = mergeJsonObjects(headers, eventSpacificTelemetry);
                    result = addSessionLaunchData(result, userName);
                    // Resulting shape is {ver, prod, $schema, type, …, user?, payload: {deviceId,
                    // os, timezone, …, launchSource, event keys, session keys}}.
                    finalPayload.put("payload", result);
                } else {
                    //overriding payload value in finalPayload
                     finalPayload = eventSpacificTelemetry;
                }
            }
        } catch (Exception ex) {
            AppLogger.info("PayloadFormationHelper", ex.toString());
        }
        return finalPayload;
    }

    /**
     * Merges the source JSON object into the destination JSON Object.
     *
     * @param dest the destination object
     * @param src  the source object
     * @return the dest JSONobject with src JSONObject values added, or null if merging failed
     */
    static JSONObject mergeJsonObjects(JSONObject dest, JSONObject src) {
        try {
            // Only top-level keys are copied; nested objects are put into dest as the same
            // instances org.json returns from get.
            Iterator<?> keys = src.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // On a duplicate key the src value wins.
                dest.put(key, src.get(key));
            }
            // dest is modified in place and also returned, so callers may ignore the return value.
            return dest;
        } catch (Exception exception) {
            AppLogger.info("PayloadFormationHelper", "Exception in mergeJSONObjects : " + exception.toString());
        }

        // Callers get null only when iterating or putting threw.
        return null;
    }

    /**
     * @return the common headers section; headers are mandatory and hence returns null if a
     * header section turns empty
     */
    private JSONObject createCommonHeaders() {
        Context context = CitrixApplication.getInstance().getContext();
        String senderId = DeviceInfo.getDeviceId();
        // Precedence: ARC device management gives ChromeBook, otherwise a 1024 tablet layout gives
        // Tablet, otherwise Phone.
        String platformExtraInfo = "Phone"; // default value is Phone
        if (AndroidUtil.hasArcDeviceManagement(CitrixApplication.getInstance().getContext()))
            platformExtraInfo = "ChromeBook";
        else if (AndroidUtil.isTabletLayout1024(context)) {
            platformExtraInfo = "Tablet";
        }
        // The jailBroken key is only written when the device is detected as rooted (see below), so
        // when present its value is "yes".
        String jailBroken = "no";
        if(isDeviceRooted(context)){
            jailBroken = "yes";
        }
        // Always non-empty because of the "Android " prefix, so os_mandatory never causes a null
        // here.
        String os = "Android " + Build.VERSION.RELEASE;
        // getTimeZoneInfo returns null only on an exception; the object then counts as missing and
        // timezone_mandatory decides.
        JSONObject timezone = getTimeZoneInfo();
        JSONObject sessionLaunch = new JSONObject();
        try {
            if (!isNullOrEmpty(senderId)) {
                sessionLaunch.put("deviceId", senderId);
            } else {
                // Each *_mandatory flag decides whether a missing value drops the whole header
                // object (null) or only omits that key.
                if (CasEventStructure.CommonEventHeaders.deviceId_mandatory) return null;
            }
            if (!isNullOrEmpty(platformExtraInfo)) {
                sessionLaunch.put("platformExtraInfo", platformExtraInfo);
            } else {
                if (CasEventStructure.CommonEventHeaders.platformExtraInfo_mandatory) return null;
            }
            // The root checks run again here, scanning installed packages and PATH a second time.
            if (isDeviceRooted(context)) {
                    sessionLaunch.put("jailBroken", jailBroken);
            }
            if (!isNullOrEmpty(os)) {
                sessionLaunch.put("os", os);
            } else {
                if (CasEventStructure.CommonEventHeaders.os_mandatory) return null;
            }
            if (!isNullOrEmpty(timezone)) {
                sessionLaunch.put("timezone", timezone);
            } else {
                if (CasEventStructure.CommonEventHeaders.timezone_mandatory) return null;
            }
            // deviceName and deviceModel are added without any mandatory check.
            sessionLaunch.put("deviceName", Build.DEVICE);
            sessionLaunch.put("deviceModel", getDeviceModel());

            return sessionLaunch;

        } catch (Exception e1) {
            AppLogger.info("PayloadFormationHelper", "Exception in createCommonHeaders: " + e1.toString());
        }
        return null;
    }

    /**
     * @return Sesison launch from Telemetry payload
     */
    private JSONObject createSessionLaunchPayload(String userName) {
        JSONObject sessionLaunch = new JSONObject();
        String senderId = DeviceInfo.getDeviceId();
        String os = "Android " + Build.VERSION.RELEASE;
        // May be null or empty; the senderPrivateIp key is then left out.
        String senderPrivateIp = AndroidUtil.getLocalIpv4Address();

        // Web launches are recognized from the storeId by AndroidUtil.isIcaSridKey.
        boolean isWeb = AndroidUtil.isIcaSridKey(storeId);//boolean variable to differentiate web launch and in app launch based on SRID
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        // This local store comes from the repository by storeId and shadows the store field used
        // by getUserAccountName.
        Store store = storeRepository.getStoreWrapper(storeId).getStore();
        String userId = null;
        // userId comes only from StoreFront stores; for other store types the key is omitted.
        if (store instanceof StoreFrontStore) {
            userId = ((StoreFrontStore) store).getStoreUserNameValue();
        }
        // For in-app launches the caller's userName is replaced by the store account name.
        if (!isWeb) {
            userName = getUserAccountName();
        }
        try {
            String senderName = Build.DEVICE;
            if (!isNullOrEmpty(senderName)) {
                sessionLaunch.put("senderName", senderName);
            }
            // senderId is the only required value; without it the method returns null and
            // addSessionLaunchData skips the merge.
            if (!isNullOrEmpty(senderId)) {
                sessionLaunch.put("senderId", senderId);

                if (!isNullOrEmpty("25.11.0")) {
                    sessionLaunch.put("senderVersion", "25.11.0");
                }
                if (!isNullOrEmpty(senderPrivateIp)) {
                    sessionLaunch.put("senderPrivateIp", senderPrivateIp);
                }
                if (!isNullOrEmpty(userId)) {
                    sessionLaunch.put("userId", userId);
                }
                if (!isNullOrEmpty(userName)) {
                    sessionLaunch.put("userSAMAccountName", userName);
                }
                sessionLaunch.put("senderPlatform", os);
                // time is the stored event timestamp, not the time of sending.
                sessionLaunch.put("time", timeStamp);
            } else {
                AppLogger.info("PayloadFormationHelper", "senderID is mandatory, return null");
                return null;
            }
        } catch (Exception e) {
            AppLogger.info("PayloadFormationHelper", "Exception in createSessionLaunchSpecificPayload: " + e.toString());
            return null;
        }
        return sessionLaunch;
    }

    /**
     * Appends sessionLaunch data when the current event is one of the tracked events.
     *
     * @param templateEventPayload
     * @return finalPayload with launch key added if needed
     */
    JSONObject addSessionLaunchData(JSONObject templateEventPayload, String userName) {
        JSONObject finalPayload = templateEventPayload;
        // Built for every event, even when isTrackedEvent is false and the result is discarded.
        JSONObject sessionLaunchPayload = createSessionLaunchPayload(userName);
        // Merging happens only for tracked events with a non-null session object; otherwise the
        // input object is returned unchanged.
        if (isTrackedEvent() && sessionLaunchPayload != null) {
            finalPayload = mergeJsonObjects(templateEventPayload, sessionLaunchPayload);
        }
        return finalPayload;
    }

    /**
     * @return true if the event is among the trackedEvents
     */
    private boolean isTrackedEvent(){
        boolean isTrackedEvent = false;
        // Six launch-related events receive session-launch data; names are compared to eventType
        // ignoring case.
        List<Constants.CasEvents> trackedEvents = Arrays.asList(
                Constants.CasEvents.SESSION_ICA_FILE_DOWNLOAD,
                Constants.CasEvents.TRANSPORT_CONNECT,
                Constants.CasEvents.SESSION_MANAGER_LAUNCH,
                Constants.CasEvents.SESSION_MANAGER_CLXMTP,
                Constants.CasEvents.SESSION_MANAGER_CONNECT,
                Constants.CasEvents.SESSION_MANAGER_LEASE_RESOLUTION);
        for (Constants.CasEvents trackedEvent : trackedEvents) {
            if (Constants.getEventName(trackedEvent).equalsIgnoreCase(eventType)) {
                isTrackedEvent = true;
                break;
            }
        }
        return isTrackedEvent;
    }
    /**
     * This method fetches the stored events from the database and processes each entry
     */
    public synchronized void processStoredEvents() {
        Cursor cursor = null;
        Context context = CitrixApplication.getInstance().getContext();
        // Empty selection and arguments select every stored row; no sort order is given, so the
        // provider's default order applies.
        String[] projection = new String[]{"StoreId", "EventType", "Payload", "TimeStamp"};
        String selection = "";
        String[] selectionArgs = new String[0];

        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                int eventColumnIndex = cursor.getColumnIndex("EventType");
                // If any expected column is missing, no row is processed; the finally block still
                // closes the cursor.
                if (eventColumnIndex == -1) return;

                int timestampIndex = cursor.getColumnIndex("TimeStamp");
                if (timestampIndex == -1) return;

                int payloadColumnIndex = cursor.getColumnIndex("Payload");
                if (payloadColumnIndex == -1) return;

                int storeIdColumnIndex = cursor.getColumnIndex("StoreId");
                if (storeIdColumnIndex == -1) return;

                // Each row overwrites the shared fields before processEvent, whose helpers read
                // them instead of taking arguments.
                do {
                    eventType = cursor.getString(eventColumnIndex);
                    timeStamp = cursor.getString(timestampIndex);
                    payloadJson = cursor.getString(payloadColumnIndex);
                    storeId = cursor.getString(storeIdColumnIndex);
                    // processEvent deletes or updates rows through the same provider while this
                    // cursor is still open.
                    processEvent(context);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception ends processing of the remaining rows for this run; they stay stored
            // for the next call.
            AppLogger.info("PayloadFormationHelper", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    JSONObject addUserInfo(JSONObject commonPayload, boolean isWeb, String userName) {
        // As in createSessionLaunchPayload, in-app launches take the store account name and web
        // launches keep the given one.
        if (!isWeb) {
            userName = getUserAccountName();
        }
        try {
            // With no name, no "user" key is added; such an envelope is wrapped again if it is
            // ever stored and rebuilt.
            if (userName != null && !userName.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sAMAccountName",userName);
                // Result shape is "user": {"sAMAccountName": name}, added to commonPayload in
                // place.
                commonPayload.put("user",jsonObject);
            }
            return commonPayload;
        } catch (Exception e) {
            AppLogger.info("PayloadFormationHelper", "Exception in createCommonHeaders while adding user: " + e.toString());
        }
        // Null only when a put throws; createCommonPayload ignores the return value anyway.
        return null;

    }

    /**
     * @param type
     * @return event specific payload info
     */
    public String getEventPayload(Constants.CasEvents type) {
        JSONObject payload = new JSONObject();
        // Only ACCOUNTS_LOGON gets content; every other type logs and returns the text of an empty
        // object, "{}".
        switch (type) {
            case ACCOUNTS_LOGON:
                payload = createLocationPayload();
                break;
            default:
                AppLogger.info("PayloadFormationHelper", "Unknown eventType");
                break;
        }

        if(payload!=null){
            return payload.toString();
        }
        // Null only when createLocationPayload returned null.
        return null;
    }

    private JSONObject createLocationPayload() {
        JSONObject eventSpecificHeader = getLocation();
        final JSONObject locationHeaderData = new JSONObject();
        try {
            // An empty or null location omits the key; location_mandatory decides whether that
            // drops the whole payload.
            if (!isNullOrEmpty(eventSpecificHeader)) {
                locationHeaderData.put("location", eventSpecificHeader);
            } else if (CasEventStructure.Accounts_Logon.location_mandatory) {
                return null;
            }
        } catch (Exception e) {
            AppLogger.info("PayloadFormationHelper", "Unable to get event specific payload info for Acount.Logon event type : " + e.toString());
            return null;
        }
        return locationHeaderData;
    }

    /**
     * @param context This method removes the event payload from db and resets the event fields
     */

    public void deleteStoredEvent(Context context, String timeStampValue) {
        // Deletes every row with this timestamp, the same key that updateStoredPayload uses.
        String[] selectionArgs = {timeStampValue};
        try {
            int deletedRows = context.getContentResolver().delete(contentUri, "TimeStamp = ?", selectionArgs);
            // The count is only logged; the fields below are reset either way.
            boolean status = deletedRows > 0;
            AppLogger.warn("PayloadFormationHelper", "Deletion status : " + ((status) ? "Success" : "Fail"));

            //Reset instance fields
            eventType=null;
            // storeId is not cleared; the next row overwrites it in processStoredEvents.
            this.timeStamp=null;
            this.payloadJson=null;
        } catch (Exception e) {
            AppLogger.info("PayloadFormationHelper", e.toString());
        }
    }

    public void setStore(Store store) {
        this.store = store;
    }


    /**
     * Gets the event payload for the Device.Enrolment event
     *
     * @param category
     * @return event specific payload, null if category is empty
     */
    public String createDeviceEnrolmentPayload(String category) {
        JSONObject eventSpecificPayload = new JSONObject();
        try {
            // A null or empty category gives null instead of an empty object.
            if (!isNullOrEmpty(category)) {
                eventSpecificPayload.put("category", category);
            } else {
                return null;
            }
        } catch (Exception e) {
            AppLogger.info("PayloadFormationHelper", "Unable to get event specific payload info for Device.Enrolment event type: " + e.toString());
        }
        return eventSpecificPayload.toString();
    }

    /**
     * This method returns true if the data is null, an empty string or an empty JSONObject
     *
     * @param data
     */
    private boolean isNullOrEmpty(Object data) {
        // Other values, such as numbers or JSONObject.NULL, count as non-empty;
        // createCommonPayload checks JSONObject.NULL separately through its "null" text.
        if (data == null || (data instanceof String && ((String) data).isEmpty()) || (data instanceof JSONObject && ((JSONObject) data).length() == 0)) {
            return true;
        }
        return false;
    }

    /**
     * @param info
     * @return event specific payload
     */
    public String createIcaDownloadPayload(ICADownloadInfo info) {
        JSONObject eventSpecificPayload = new JSONObject();

        // org.json's put with a null value removes the key, so null fields are simply missing;
        // only JSONException is caught, and the keys put so far are returned.
        try {
            eventSpecificPayload.put("transactionId", info.getTransactionId());
            // component and sessionLaunch are fixed values for every ICA download event.
            eventSpecificPayload.put("component", "CWA_Native");
            eventSpecificPayload.put("sessionLaunch", "yes");
            eventSpecificPayload.put("message", info.getLaunchResultInfo().getMessage());
            eventSpecificPayload.put("code", info.getLaunchResultInfo().getCode());
            eventSpecificPayload.put("type", info.getPayloadType());
            eventSpecificPayload.put("resourceName", info.getResourceName());
        } catch (JSONException e) {
            AppLogger.info("PayloadFormationHelper", "generate ica download payload with exception.");
        }
        return eventSpecificPayload.toString();
    }

    /**
     * @param info
     * @return event specific payload
     */
    public String createLogonEventPayload(TelemetryLaunchInfo info) {
        JSONObject eventSpecificPayload = new JSONObject();

        try {
            eventSpecificPayload.put("label", info.getLaunchLabel());
            eventSpecificPayload.put("transactionId", info.getTransactionId());
            eventSpecificPayload.put("appName", info.getAppName());
            // type and code are optional; label, transactionId and appName are always put, and
            // null values are dropped by org.json.
            if (info.getLaunchType() != null)
                eventSpecificPayload.put("type", info.getLaunchType());
            if (info.getErrorCode() != null)
                eventSpecificPayload.put("code", info.getErrorCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventSpecificPayload.toString();
    }

    /**
     * @param type
     * @param code
     * @param message
     * @return event specific payload
     */
    public String createSessionManagerPayload(String type, String code, String message) {
        JSONObject eventSpecificPayload = new JSONObject();
        try {
            // component is fixed; the other three keys disappear when their values are null.
            eventSpecificPayload.put("component", "SessionManager");
            eventSpecificPayload.put("type", type);
            eventSpecificPayload.put("code", code);
            eventSpecificPayload.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventSpecificPayload.toString();
    }

    /**
     * @param userResponseInfo
     * @return event specific payload
     */
    public String createCompromisedDevicePayload(UserResponseInfo userResponseInfo) {
        JSONObject eventSpecificPayload = new JSONObject();

        try {
            // All three values come straight from the response object; a null value leaves its key
            // out.
            eventSpecificPayload.put("response", userResponseInfo.getResponse());
            eventSpecificPayload.put("actionId", userResponseInfo.getActionId());
            eventSpecificPayload.put("compromisedDevice", userResponseInfo.getCompromisedDevice());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventSpecificPayload.toString();
    }

    /**
     * @param userName
     * @return the common headers section; headers are mandatory and hence returns null if a
     * header section turns empty
     */
    JSONObject createCommonPayload(String userName) {
        JSONObject commonPayload = new JSONObject();
        try {
            String type = eventType;
            String prodVer = AndroidUtil.getAppVersion();
            String dvc = DeviceInfo.getDeviceId();
            // A new random id is generated on every build, so each rebuild of the same stored
            // event gets a different id.
            String id = UUID.randomUUID().toString();
            String st = timeStamp;
            String ip = AndroidUtil.getLocalIpv4Address();
            ServiceFactory2.createStoreRepository().getStoreIdentifier(storeId);
            boolean isWeb = AndroidUtil.isIcaSridKey(storeId);

            // Network lookup of the public addresses; a null result leaves both values null, and
            // ip_mandatory then decides.
            JSONObject publicIp = CasPublicIpProvider.Companion.fetchCasJson(locateIpUrl);
            Object publicIpv4 = null;
            Object publicIpv6 = null;
            if (publicIp != null) {
                try {
                    // If publicIPv4 is missing, get throws before publicIPv6 is read, so both stay
                    // null.
                    publicIpv4 = publicIp.get("publicIPv4");
                    publicIpv6 = publicIp.get("publicIPv6");
                } catch (JSONException e) {
                    AppLogger.info("PayloadFormationHelper", "Exception while getting key-value information from JSONObject " + e.getMessage());
                }
            }


            JSONObject tokenObject = new JSONObject(); // putting a null value leaves it empty
            tokenObject.put("token", null);
            // Called first and changes commonPayload in place; the returned reference is not
            // needed.
            addUserInfo(commonPayload, isWeb, userName);
            // ver, prod and $schema are constants, added before any mandatory check can return
            // null.
            commonPayload.put("ver", 1);
            commonPayload.put("prod", "XA.Receiver.Android");
            commonPayload.put("$schema", "https://schemas.example/schemas/event.json");

            // Each field below follows one rule: add it if present, otherwise return null when its
            // mandatory flag is set.
            if (!isNullOrEmpty(type)) {
                commonPayload.put("type", type);
            } else {
                if (CasEventStructure.CasCommonHeaders.type_mandatory) {
                    return null;
                }
            }

            if (!isNullOrEmpty(prodVer)) {
                commonPayload.put("prodVer", prodVer);
            } else {
                if (CasEventStructure.CasCommonHeaders.prodVer_mandatory) {
                    return null;
                }
            }
            if (!isNullOrEmpty(dvc)) {
                commonPayload.put("dvc", dvc);
            } else {
                if (CasEventStructure.CasCommonHeaders.dvc_mandatory) {
                    return null;
                }
            }
            if (!isNullOrEmpty(id)) {
                commonPayload.put("id", id);
            } else {
                if (CasEventStructure.CasCommonHeaders.id_mandatory) {
                    return null;
                }
            }
            if (!isNullOrEmpty(st)) {
                commonPayload.put("st", st);
            } else {
                if (CasEventStructure.CasCommonHeaders.st_mandatory) {
                    return null;
                }
            }
            if (!isNullOrEmpty(ip)) {
                commonPayload.put("ip", ip);
            } else {
                if (CasEventStructure.CasCommonHeaders.ip_mandatory) {
                    return null;
                }
            }
            if (!isNullOrEmpty(publicIpv4)) {
                // A JSON null parses to JSONObject.NULL, which passes isNullOrEmpty but prints
                // "null"; for example {"publicIPv4": null} reaches the else branch.
                if (publicIpv4 != null && !publicIpv4.toString().equals("null")) {
                    commonPayload.put("publicIPv4", publicIpv4);
                } else {
                    // Public address checks reuse ip_mandatory rather than a flag of their own.
                    if (CasEventStructure.CasCommonHeaders.ip_mandatory) {
                        return null;
                    }
                }
            } else {
                if (CasEventStructure.CasCommonHeaders.ip_mandatory) {
                    return null;
                }
            }

            if (!isNullOrEmpty(publicIpv6)) {
                if (publicIpv6 != null && !publicIpv6.toString().equals("null")) {
                    commonPayload.put("publicIPv6", publicIpv6);
                } else {
                    if (CasEventStructure.CasCommonHeaders.ip_mandatory) {
                        return null;
                    }
                }
            } else {
                if (CasEventStructure.CasCommonHeaders.ip_mandatory) {
                    return null;
                }
            }
            // tokenObject is always empty here, so the token key is never added and the result
            // depends only on token_mandatory.
            if (!isNullOrEmpty(tokenObject)) {
                commonPayload.put("token", tokenObject);
            } else {
                if (CasEventStructure.CasCommonHeaders.token_mandatory) {
                    return null;
                }
            }

        } catch (Exception e1) {
            AppLogger.info("PayloadFormationHelper", "Exception in createCommonHeaders: " + e1.toString());
            return null;
        }
        return commonPayload;
    }

    String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer prefix is not repeated; for example manufacturer "Acme" with model
        // "ACME X1" gives "ACME X1", and with model "X1" gives "Acme X1".
        if (model.toUpperCase().startsWith(manufacturer.toUpperCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    JSONObject getTimeZoneInfo() {
        JSONObject timeZoneInfo = null;
        try {
            timeZoneInfo = new JSONObject();
            TimeZone timeZone = TimeZone.getDefault();
            // Long display name of the default zone in the default locale.
            timeZoneInfo.put("name", timeZone.getDisplayName());

            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            // The negated offset in minutes; for UTC+05:30, ZONE_OFFSET is 19800000 ms, which
            // gives 330 and a bias of -330.
            int currentOffset = -1 * (calendar.get(Calendar.ZONE_OFFSET) / (1000 * 60));
            int dstOffset = calendar.get(Calendar.DST_OFFSET);
            // the bias is the negated zone offset in minutes; when DST applies, the DST offset
            // in minutes is subtracted from it as well
            if (dstOffset > 0) {
                // For example, UTC+1 with DST active: -60 minus 3600000/60000 = -120.
                currentOffset = currentOffset - dstOffset / (1000 * 60);
            }
            timeZoneInfo.put("bias", currentOffset);
            // dst reports whether daylight saving applies at this moment, not whether the zone
            // ever observes it.
            timeZoneInfo.put("dst", (dstOffset > 0)? "yes": "no");

        } catch (Exception ex) {
            AppLogger.info("PayloadFormationHelper", "Exception in getDeviceTimeZone: " + ex.toString());
            return null;
        }
        return timeZoneInfo;
    }

    String getUserAccountName(){
        String userName = "";
        String storeName = "";

        // Uses the store field from setStore; with no store, an empty nickname is passed to the
        // name provider.
        if(store != null){
            storeName = store.getNickname();
        }
        userName = StoreUserNameProvider.getInstance().getUserName(storeName);
        return userName;
    }


    /**
     * @return latitude and longitude of current device
     */
        private JSONObject getLocation() {

            LocationManager locationManager;
            JSONObject locationInfo = new JSONObject();

            try {
                locationManager = (LocationManager) CitrixApplication.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
                // Only the last cached network-provider fix is read; no new location request is
                // made.
                @SuppressLint("MissingPermission") Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    double longVal = location.getLongitude();
                    double latVal = location.getLatitude();
                    locationInfo.put("latitude", latVal);
                    locationInfo.put("longitude", longVal);
                } else {
                    // No cached fix gives an empty object, which createLocationPayload treats as
                    // missing.
                    return locationInfo;
                }

                try {
                    Geocoder geocoder = new Geocoder(CitrixApplication.getInstance().getContext(), Locale.getDefault());
                    // At most one address is requested; any geocoding failure only drops
                    // "estimated" and keeps the coordinates.
                    List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addressList.size() != 0) {
                        Address address = addressList.get(0);
                        String addressString = address.getAddressLine(0);
                        locationInfo.put("estimated", addressString);
                    }
                } catch (Exception ex) {
                    AppLogger.info("PayloadFormationHelper", "Exception in - getLocation - onLocationChanged : " + ex.toString());
                }
            } catch (SecurityException se) {
                AppLogger.info("PayloadFormationHelper", "Unable to get location info : " + se.toString());
                // A missing location permission gives null rather than an empty object; the caller
                // handles both as missing.
                return null;
            } catch (JSONException e) {
                AppLogger.info("PayloadFormationHelper", "Unable to get location info : " + e.toString());
                return null;
            } catch (Exception e) {
                AppLogger.info("PayloadFormationHelper", "Unable to get location info : " + e.toString());
                return null;
            }

            return locationInfo;
        }

    public static boolean isDeviceRooted(Context context) {
        boolean isRooted = false;
        // All three checks always run and each logs its outcome; any single positive marks the
        // device as rooted.
        boolean testKeysFound = hasTestKeys();
        boolean superuserAppFound = hasSuperuserApp(context);
        boolean suBinaryFound = hasSuBinaryInPath();
        if (testKeysFound) {
            AppLogger.severe("PayloadFormationHelper", "BuildTag Test advisory ----- > is probably rooted");
            isRooted = true;
        } else {
            AppLogger.warn("PayloadFormationHelper", "BuildTag Test ----- > is NOT rooted");
        }
        if (superuserAppFound) {
            AppLogger.severe("PayloadFormationHelper", "SuperUser APKs Test advisory ---- > is probably rooted");
            isRooted = true;
        } else {
            AppLogger.warn("PayloadFormationHelper", "SuperUser APKs Test ---- > is NOT rooted");
        }
        if (suBinaryFound) {
            AppLogger.severe("PayloadFormationHelper", "su In Path Test --- > is rooted");
            isRooted = true;
        } else {
            AppLogger.warn("PayloadFormationHelper", "su In Path Test --- > is NOT rooted");
        }
        return isRooted;
    }

    static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // Looks for "test-keys" anywhere in the build tags string.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        return false;
    }

    static boolean hasSuperuserApp(Context context) {

        List<ApplicationInfo> packages;
        // The fixed APK path is checked first; the package scan runs only when that file is
        // absent.
        if (AndroidUtil.createFile("/system/app/Superuser.apk").exists()) {
            return true;
        } else {
            // matches() needs the whole name to end with one of these suffixes after at least one
            // word or dot character; no dot is required before it, so both com.example.su and
            // com.example.visu match.
            Pattern rootPattern = Pattern.compile("[\\w\\.]+(unrooting4nakyup|hidemyroot|superuser|su|supersu|otarootkeeper|rommanger|busybox)$");
            packages = AndroidUtil.getInstalledApplications2(context);
            for (ApplicationInfo packageInfo : packages) {
                // System apps and updated system apps are skipped; only user-installed packages
                // are tested.
                if ((packageInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0) {
                    String packageName = packageInfo.packageName;
                    Matcher match = rootPattern.matcher(packageName);
                    if (match.matches()) {
                        AppLogger.severe("PayloadFormationHelper", "Found an APK requiring rooted device: " + packageName);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean hasSuBinaryInPath() {
        boolean isRooted = false;
        String[] paths;
        String path;
        File suBinary, muBinary;

        Map<String, String> envVariables = System.getenv();
        if (null != envVariables) {
            path = envVariables.get("PATH");
            if (null != path) {
                // Each PATH entry is checked for executable su and mu files; for
                // "/sbin:/system/bin" that is /sbin/su, /sbin/mu, /system/bin/su and
                // /system/bin/mu.
                paths = path.split(":");
                for (String eachPath : paths) {
                    String suPath = eachPath + "/su";
                    suBinary = AndroidUtil.createFile(suPath);
                    String muPath = eachPath + "/mu";
                    muBinary = AndroidUtil.createFile(muPath);
                    // The loop continues after a hit, so every match in PATH is logged.
                    if ((null != suBinary) && suBinary.canExecute()) {
                        AppLogger.severe("PayloadFormationHelper", "Root detection - Found executable SU in path: " + suPath);
                        isRooted = true;
                    }
                    if ((null != muBinary) && muBinary.canExecute()) {
                        AppLogger.severe("PayloadFormationHelper", "Root Detection - Found executable MU in path: " + muPath);
                        isRooted = true;
                    }
                }
            }
        }
        return isRooted;
    }

    /**
     * This method checks whether the timestamp is less than 5 days away from the current timestamp.
     * @param timeStamp
     * @return true if timeStamp is less than 5 days away from the current timeStamp or false if otherwise
     */

    public boolean isValidTimeStamp(String timeStamp) {
        boolean status = false;
        try {
            if (timeStamp != null) {
                // The 'Z' is a literal and the formatter uses the default zone for both strings,
                // so that shift cancels in the difference; the current timestamp must use the same
                // pattern or parsing throws and the result is false.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Date lastSavedTimestamp = sdf.parse(timeStamp);
                Date currentTimeStamp = sdf.parse(AndroidUtil.getCurrentTimestamp());
                // The absolute value means future timestamps within 5 days are also accepted.
                long diff = Math.abs(lastSavedTimestamp.getTime() - currentTimeStamp.getTime());
                long diffInHours = diff / (1000 * 60 * 60);
                // Integer division truncates: 119 hours gives 4 days (valid), and 120 hours gives
                // 5 (stale).
                long differenceInDays = (diffInHours / 24); //convert hours to days
                if (differenceInDays < 5) {//telemetry older than 5 days is stale
                    status = true;
                }
            }
        }catch (Exception e) {
            AppLogger.info("PayloadFormationHelper", "Exception in isValidTimeStamp method : " + e.toString());
        }
        return status;
    }

    /**
     * This method sets launchSource to Web or InApp based on session launch source.
     * @param mergedPayload
     * @param isWeb
     */

    void addLaunchSource(JSONObject mergedPayload, boolean isWeb) {
        try {
            // Overwrites any launchSource already present in the stored event JSON.
            if (isWeb)
                mergedPayload.put("launchSource", "Web");
            else
                mergedPayload.put("launchSource", "InApp");
        } catch (Exception e) {
            AppLogger.info("PayloadFormationHelper", e.toString());
        }
    }

}
