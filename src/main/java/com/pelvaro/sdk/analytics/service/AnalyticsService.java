/*
 * Queues analytics hits on the calling thread and sends them from one background worker to the
 * Google Analytics 4 Measurement Protocol endpoint as JSON batches. enqueueHit adds a QueuedHit to
 * a lock-guarded list and starts the worker if none is running. About once a minute the worker
 * swaps that list out and turns each Bundle into an event item carrying custom dimensions. It then
 * packs the items into payloads that share one set of device user properties, sending a payload
 * whenever it would grow too large. The client ID is read from or created in SharedPreferences
 * before the first send and is reused for every payload.
 */
package com.pelvaro.sdk.analytics.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.ctxandroidsdk.CtxObfuscationHelper;
import com.pelvaro.sdk.analytics.core.AnalyticsLimits;
import com.pelvaro.sdk.analytics.core.AnalyticsPayload;
import com.pelvaro.sdk.analytics.core.DeviceInfo;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsCustomDimension;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

abstract class AnalyticsService {
    
    private static Logger logger = Logger.getLogger("AnalyticsSvc");
    /**
     * Guards pendingHits and the check-and-start of the worker in enqueueHit; producers and the
     * drain both hold it.
     */
    private static final Object lock = new Object();
    /**
     * Raw list of QueuedHit; it is replaced rather than cleared on drain, so a list handed to the
     * worker is never touched by producers again.
     */
    private static ArrayList pendingHits = new ArrayList();
    /**
     * Read and written only by the worker loop, so initialize runs once per process even across
     * worker restarts.
     */
    private static boolean initialized = false;
    private static Thread worker = null;
    private static Gson gson = new Gson();
    private static String locale;
    /**
     * Hits older than this when a batch is built are dropped; set to 72 hours (259,200,000 ms) in
     * the static block.
     */
    private static final long maxHitAgeMillis;

    /**
     * Loaded or generated in initialize and persisted under "ClientID"; it stays null until the
     * worker has initialized unless setClientId is called first.
     */
    private static String clientId = null;
    /**
     * Rebuilt by every buildAndSendBatch with the default device properties; sendFullBatch reseeds
     * each new payload from it, and prepareHit uses its size for the per-hit property budget.
     */
    private static Map userProperties = null;

    /**
     * A null string passes through, and strings at or under len are returned unchanged; e.g.
     * truncate("abcdef", 3) gives "abc".
     */
    public static String truncate(String s, Integer len) {
        if (s != null && s.length() > len) return s.substring(0, len);
        return s;
    }

    static void runWorker() {
        runWorkerLoop();
    }
    
    /**
     * Swaps in a new empty list under the lock and returns the old one, so hits enqueued during a
     * send go into the next cycle.
     */
    private static ArrayList drainPendingHits() {
        synchronized (lock) {
            ArrayList hits = pendingHits;
            pendingHits = new ArrayList();
            return hits;
        }
    }

    public static String getClientId() {
        return clientId;
    }

    /**
     * Records the hit with the current time and lazily starts the worker, so the first hit
     * enqueued is what creates the thread.
     */
    static void enqueueHit(Bundle bundle) {
        synchronized (lock) {
            pendingHits.add(new QueuedHit(bundle));
            if (worker == null) startWorkerThread();
        }
    }
    
    /**
     * Initializes once, then flushes the queue every 60 seconds while DeviceInfo.isEnabled()
     * holds. Any exception ends the loop and the thread; the next enqueueHit starts a new one.
     */
    private static void runWorkerLoop() {
        try {
            if (!initialized) {
                initialize(GoogleAnalyticsClient.getInstance().getContext());
                initialized = true;
            }

            while (DeviceInfo.isEnabled()) {
                sendCache(GoogleAnalyticsClient.getInstance().getContext());
                Thread.sleep(TimeUnit.SECONDS.toMillis(60));
            }
            logger.info("Analytics thread ending");
        } catch (GoogleAnalyticsException e) {
            logger.error("Failed to get app context " + e.getLocalizedMessage());
        } catch (InterruptedException e) {
            logger.warning("Wait interrupted: " + e.getLocalizedMessage());
            // An interrupt, as sent by stopWorker during the sleep, still triggers one last flush
            // of the queued hits before the thread exits.
            try {
                sendCache(GoogleAnalyticsClient.getInstance().getContext());
            } catch (GoogleAnalyticsException e1) {
                logger.error("Failed to get app context " + e1.getLocalizedMessage());
            }
            Thread.currentThread().interrupt(); // restore interrupt flag
        } catch (Exception e) {
            logger.warning("Analytics thread caught exception", e);
        }
        logger.info("Analytics thread end");
        // Clearing the reference lets enqueueHit start a fresh worker for hits that arrive after
        // this one ends.
        worker = null;
    }
    
    /**
     * Only called from enqueueHit while holding the lock, so two producers cannot both see worker
     * as null and start two threads.
     */
    private static void startWorkerThread() {
        if (worker == null) {
            logger.warning("Starting new Analytics thread");
            worker = new Thread() {
                @Override
                public void run() {
                    AnalyticsService.runWorker();
                }
            };
            worker.setName("AnalyticsSvc");
            worker.start();
        }
    }
    
    /**
     * Reads the field once into a local so the null check and the interrupt act on the same thread
     * object.
     */
    static void stopWorker() {
        Thread thread = worker;
        if (thread != null) thread.interrupt();
    }

    /**
     * Must run before sendCache because buildAndSendBatch puts clientId into every payload and
     * user ID.
     */
    private static void initialize(Context context) {

        locale = Locale.getDefault().toString();

        if (clientId == null) {
            SharedPreferences preferences = context.getSharedPreferences("ctxmdx_analytics", Context.MODE_PRIVATE);

            String storedClientId = preferences.getString("ClientID", null);

            // A missing or empty stored ID gets a new random UUID, which is saved so later process
            // starts reuse it; apply writes it asynchronously.
            if (TextUtils.isEmpty(storedClientId)) {
                storedClientId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ClientID", storedClientId);
                editor.apply();
            }

            clientId = storedClientId;
        }

        logger.info("GoogleAnalytics initialized for " + DeviceInfo.getAppName(context) + ":\n                                                                                            version = " + DeviceInfo.getAppVersion(context) + ",\n                                                                                            pkgname = " + DeviceInfo.getPackageName(context) + ",\n                                                                                            ga4ClientId = " + clientId);

    }

    /**
     * Strips the two-character "cd" prefix from the bundle key and compares the rest with the
     * dimension index using equals; e.g. "cd5" is compared as "5".
     */
    private static boolean matchesDimension(String key, GoogleAnalyticsCustomDimension d) {
        return d.getIndex().equals(key.substring(2));
    }

    /**
     * Without network the queue is not drained, so hits stay queued and are retried on the next
     * cycle until they pass the age limit.
     */
    private static void sendCache(Context context) {
        logger.enter("sendCacheImpl");

        if (!DeviceInfo.isNetworkAvailable(context)) {
            logger.warning("Do not have Internet permissions to send to GoogleAnalytics");
        } else {
            List batch = AnalyticsService.drainPendingHits();
            if (batch.isEmpty()) {
                logger.info("No analytics data to send");
            } else {
                buildAndSendBatch(context, batch);
            }
        }

        logger.exit("sendCacheImpl");
    }
    
    public static class QueuedHit {
        /**
         * Set when the hit is enqueued; prepareHit measures the age cutoff from it.
         */
        long hitTime = System.currentTimeMillis();

        Bundle bundle;
        
        QueuedHit(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * Like the other has* predicates, it is only used after Optional.ofNullable, so null and empty
     * values are both skipped.
     */
    private static boolean hasEventAction(String value) {
        return !value.isEmpty();
    }

    private static boolean hasTimingValue(String value) {
        return !value.isEmpty();
    }

    private static boolean hasEventName(String value) {
        return !value.isEmpty();
    }

    private static boolean hasEventLabel(String value) {
        return !value.isEmpty();
    }

    private static boolean hasEventValue(String value) {
        return !value.isEmpty();
    }

    /**
     * Maps timing fields onto the same parameter names as events: variable to event_action, label
     * to event_label, time to event_value. The category is used unchanged as the event name.
     */
    private static void fillTimingItem(AnalyticsPayload.EventItem item, String timingVariableValue, Map params, String timingLabelValue, String timingTimeValue, String timingCategoryValue) {
        item.setName(timingCategoryValue);

        Optional.ofNullable(timingVariableValue)
                .filter(AnalyticsService::hasTimingVariable)
                .ifPresent(value-> putAction(params, value));
        Optional.ofNullable(timingLabelValue)
                .filter(AnalyticsService::hasTimingLabel)
                .ifPresent(value->putLabel(params, value));
        Optional.ofNullable(timingTimeValue)
                .filter(AnalyticsService::hasTimingValue)
                .ifPresent(value->putValue(params, value));

        item.setParams(params);
    }

    /**
     * Hyphens in the category become underscores in the event name, e.g. "app-launch" becomes
     * "app_launch"; action, label and value are added only when non-empty.
     */
    private static void fillEventItem(AnalyticsPayload.EventItem item, String eventActionValue, Map params, String eventLabelValue, String eventValueValue, String eventCategoryValue) {
        item.setName(eventCategoryValue.replaceAll("-", "_"));

        Optional.ofNullable(eventActionValue)
                .filter(AnalyticsService::hasEventAction)
                .ifPresent(value-> putEventAction(params, value));
        Optional.ofNullable(eventLabelValue)
                .filter(AnalyticsService::hasEventLabel)
                .ifPresent(value->putEventLabel(params, value));
        Optional.ofNullable(eventValueValue)
                .filter(AnalyticsService::hasEventValue)
                .ifPresent(value->putEventValue(params, value));

        item.setParams(params);
    }

    /**
     * Posts the payload as one JSON body and reports success only for responses 200 through 206. A
     * bad URL, an I/O failure or any other status returns false, and the connection is always
     * disconnected.
     */
    private static boolean sendBatchCallToGA4(AnalyticsPayload GoogleAnalytics4ReportParam) {
        logger.enter("sendBatchCallToGA4");

        String urlString = null;
        // URL without the query, so the API secret stays out of the log
        String loggableUrl = null;
        boolean success = false;
        HttpURLConnection connection = null;
        try {

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("www.google-analytics.com")
                    .path("mp/collect");
            // The API secret comes from this helper call and is only ever placed in the query
            // string.
            String s = CtxObfuscationHelper.unobfuscate("VAlj:%U#CR4^;ltq_qqD<3");
            String urlArg = "?measurement_id=" + "G-XXXXXXXXXX" + "&api_secret=" + s;
            loggableUrl = builder.toString();
            urlString = builder.toString() + urlArg;

            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            // The whole payload is serialized at once with the shared Gson instance and the stream
            // is closed before the response code is read.
            os.write((gson.toJson(GoogleAnalytics4ReportParam) + "").getBytes());
            os.close();

            int responseCode = connection.getResponseCode();

            switch(responseCode) {
                case 200:
                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206:
                    logger.info("GAv4 response = " + responseCode);
                    success = true;
                    break;
                default:
                    logger.warning("GAv4 response = " + responseCode);
                    break;
            }

        } catch (MalformedURLException e) {
            logger.error("Malformed URL for GAv4 = " + loggableUrl);
        } catch (IOException e) {
            logger.warning("IOException sending to GAv4 = " + loggableUrl);
        } finally {
            if (connection != null) connection.disconnect();
        }

        logger.exit("sendBatchCallToGA4", success);
        return success;
    }

    /**
     * Sends the payload, then always empties its events and resets its user properties to the
     * default set. Custom-dimension properties merged in for the sent events do not carry over to
     * the next payload. Returns false only when the send failed.
     */
    private static boolean sendFullBatch(int sizeCount, AnalyticsPayload GoogleAnalytics4ReportParam) {
        boolean allOK = true;

        logger.info("Full batch: Batch size: " + sizeCount + " ,byte size: " + gson.toJson(GoogleAnalytics4ReportParam).getBytes().length);

        if (!sendBatchCallToGA4(GoogleAnalytics4ReportParam)) {
            logger.warning("Abort sending remaining entries");
            allOK = false;
        }

        // Assumes that we clean-up the queue in any case when this method is called
        GoogleAnalytics4ReportParam.setEvents(new ArrayList());
        GoogleAnalytics4ReportParam.setUserProperties(new HashMap());
        GoogleAnalytics4ReportParam.getUserProperties().putAll(userProperties);
        return allOK;
    }

    /**
     * Builds one payload for a drained list. Each hit is checked and filled by prepareHit, valid
     * ones are appended through addItemToBatch (which may send full payloads along the way), and
     * whatever remains is sent at the end.
     */
    private static void buildAndSendBatch(Context context, List cached) {

        int batchCount = 0;
        long currentTimeMillis = System.currentTimeMillis();
        int expiredFilterCount = 0;
        AnalyticsPayload GoogleAnalytics4ReportParam = new AnalyticsPayload();

        GoogleAnalytics4ReportParam.setClientId(getClientId());

        // The user ID is the client ID with a "u-" prefix; clientId is already set because
        // initialize runs before any send.
        GoogleAnalytics4ReportParam.setUserId("u-"+getClientId());
        userProperties = new HashMap<>();

        try {
            userProperties.put("ClientID", Collections.singletonMap("value", getClientId()));
            userProperties.put("DataSource", Collections.singletonMap("value", "AnalyticsSvc"));
            userProperties.put("AppName", Collections.singletonMap("value", truncate(DeviceInfo.getAppName(context),AnalyticsLimits.sessionTimeoutHours)));
            userProperties.put("AppID", Collections.singletonMap("value", truncate(DeviceInfo.getPackageName(context),AnalyticsLimits.sessionTimeoutHours)));
            userProperties.put("AppVersion", Collections.singletonMap("value", DeviceInfo.getAppVersion(context)));
            userProperties.put("SDKVersion", Collections.singletonMap("value", DeviceInfo.getSdkVersion()));
            userProperties.put("Device", Collections.singletonMap("value", DeviceInfo.getDeviceName(context)));
            userProperties.put("DeviceCategory", Collections.singletonMap("value", DeviceInfo.getDeviceType()));
            userProperties.put("DeviceBrand", Collections.singletonMap("value", DeviceInfo.getBrand()));
            userProperties.put("DeviceModel", Collections.singletonMap("value", DeviceInfo.getModel()));
            userProperties.put("OperatingSystem", Collections.singletonMap("value", DeviceInfo.getOsName()));
            userProperties.put("OSVersion", Collections.singletonMap("value", DeviceInfo.getOsVersion()));
            userProperties.put("OSWithVersion", Collections.singletonMap("value", DeviceInfo.getOsVersionString()));
            userProperties.put("Language", Collections.singletonMap("value", DeviceInfo.getLanguage()));
            userProperties.put("LanguageCode", Collections.singletonMap("value", DeviceInfo.getLocale()));
            userProperties.put("Country", Collections.singletonMap("value", DeviceInfo.getCountryCode(context)));
            userProperties.put("Platform", Collections.singletonMap("value", "Android"));
            userProperties.put("ThirdPartyFramework", Collections.singletonMap("value", DeviceInfo.getSessionId()));

        } catch (Exception e) {
            // Any DeviceInfo failure leaves userProperties with only the entries added before it,
            // and the batch still goes ahead.
            logger.error("Fail to init default user properties: ", e.getMessage());
        }

        GoogleAnalytics4ReportParam.setUserProperties(userProperties);
        GoogleAnalytics4ReportParam.setEvents(new ArrayList());

        // Go through all the cached items
        for (Object o : cached) {

            // A new item and property map for each hit; the map collects that hit's custom
            // dimensions, which count toward the user-property limit.
            AnalyticsPayload.EventItem event = GoogleAnalytics4ReportParam.new EventItem();
            Map eventParams = new HashMap();

            QueuedHit queuedHit = (QueuedHit) o;
            int status = prepareHit(event, queuedHit, currentTimeMillis, eventParams);

            // Expired, unfillable and oversized hits are logged and dropped, not requeued; only
            // status 1 reaches the payload.
            switch (status) {
                case -2:
                    logger.warning("Entry expired: " + queuedHit);
                    expiredFilterCount++;
                    break;
                case 0:
                    logger.error("Entry fail to write: " + queuedHit);
                    break;
                case -3:
                    logger.warning("Entry too large: " + gson.toJson(event));
                    break;
                case 1:
                    // Determine if we can add this item to the existing body otherwise send
                    if (!addItemToBatch(event,GoogleAnalytics4ReportParam,batchCount,eventParams)) {
                        // A false result means a full-payload send failed; the count restarts
                        // while the current event stays in the now-empty payload.
                        batchCount = 0;
                    } else batchCount++;
                    break;
            }
        }

        if (expiredFilterCount > 0) {
            logger.info("Found " + expiredFilterCount + " expired analytic entries that were dropped");
        }

        // The final partial payload is sent only when the counter is positive, and its result is
        // not checked.
        if (batchCount > 0) {
            logger.debug1("GAv4 final GoogleAnalytics4ReportParam: ",gson.toJson(GoogleAnalytics4ReportParam));
            logger.info("Batch size: " + batchCount + " ,byte size: " + gson.toJson(GoogleAnalytics4ReportParam).getBytes().length);
            sendBatchCallToGA4(GoogleAnalytics4ReportParam);
        }
    }

    /**
     * Sends the current payload first when adding the event would overflow it, then always appends
     * the event and merges its custom-dimension properties into the payload's user properties.
     */
    private static boolean addItemToBatch(AnalyticsPayload.EventItem event, AnalyticsPayload GoogleAnalytics4ReportParam, int batchCount, Map properties) {
        boolean added = true;

        // Byte sizes are measured on the serialized JSON; e.g. a 2,000-byte event with a
        // 132,000-byte payload totals 134,000, which is over 133,120, so the payload is sent
        // first. A count of 25 also forces a send.
        if (gson.toJson(event).getBytes().length + gson.toJson(GoogleAnalytics4ReportParam).getBytes().length > 133120 || batchCount==25) {
            if (!sendFullBatch(batchCount,GoogleAnalytics4ReportParam)) {
                added = false;
            }
        }

        // Finally add it to the existing queue
        GoogleAnalytics4ReportParam.getEvents().add(event);
        GoogleAnalytics4ReportParam.getUserProperties().putAll(properties);
        return added;
    }

    /**
     * Returns -2 if the hit is too old, 0 if it could not be filled, -3 if it has too many
     * parameters or properties, and 1 when it can be batched.
     */
    private static int prepareHit(AnalyticsPayload.EventItem event, QueuedHit queuedHit, long currentTimeMillis, Map userProperties) {

        // Age is measured against the batch start time; a hit enqueued 73 hours earlier exceeds
        // the 72-hour limit and is dropped before any filling.
        if (currentTimeMillis - queuedHit.hitTime > maxHitAgeMillis) {
            return -2;
        }
        if (!fillItem(event, queuedHit, userProperties)) {
            return 0;
        }

        // Custom dimensions share the 25-entry budget with the defaults: with all 18 default
        // properties set, a hit may bring at most 7, and an event may carry at most 25 parameters.
        if (event.getParams().size() > 25 || userProperties.size() > 25 - AnalyticsService.userProperties.size()) {
            return -3;
        } else {

            return 1;
        }
    }

    private static boolean hasTimingCategory(String value) {
        return !value.isEmpty();
    }

    /**
     * Reads the Google Analytics hit type from key "t" and fills the item by type. If the required
     * category is missing or empty, no name is set, so fillItem drops the hit.
     */
    private static void fillFromBundle(Bundle bundle, AnalyticsPayload.EventItem event) {

        Map eventParams = new HashMap();
        // Every item starts with engagement_time_msec set to "100", so even a screen view with no
        // name has one parameter.
        eventParams.put("engagement_time_msec", "100");

        String type = bundle.getString("t");

        // A bundle without "t" makes this switch on a null string throw NullPointerException,
        // which ends the worker loop.
        switch (type) {
            case "event":
                String eventCategoryValue = bundle.getString("ec");
                String eventActionValue = bundle.getString("ea");
                String eventLabelValue = bundle.getString("el");
                String eventValueValue = bundle.getString("ev");

                Optional.ofNullable(eventCategoryValue)
                        .filter(AnalyticsService::hasEventName)
                        .ifPresent(value->fillEventItem(event, eventActionValue, (Map) eventParams,eventLabelValue,eventValueValue, value));
                break;
            case "timing":
                String timingCategoryValue = bundle.getString("utc");
                String timingVariableValue = bundle.getString("utv");
                String timingLabelValue = bundle.getString("utl");
                String timingTimeValue = bundle.getString("utt");
                Optional.ofNullable(timingCategoryValue)
                        .filter(AnalyticsService::hasTimingCategory)
                        .ifPresent(value-> fillTimingItem(event,timingVariableValue, (Map) eventParams,timingLabelValue,timingTimeValue,value));
                break;
            // The plain "cd" key holds the screen name; this is why addCustomDimensions skips the
            // bare "cd" key.
            case "screenview":
                String screenNameeValue = bundle.getString("cd");
                event.setName("screen_view_mamsdk");
                Optional.ofNullable(screenNameeValue)
                        .filter(AnalyticsService::hasScreenName)
                        .ifPresent(value-> putScreenName((Map) eventParams,value));
                event.setParams(eventParams);
                break;
            default:
                logger.warning("Unknown event type: " + type);
        }
    }

    private static boolean hasScreenName(String value) {
        return !value.isEmpty();
    }

    /**
     * Custom dimensions are added to params before the bundle is read, so a hit whose name ends up
     * empty still fails here and is reported as status 0. A null bundle also fails.
     */
    private static boolean fillItem(AnalyticsPayload.EventItem event, QueuedHit hit, Map params){
        boolean fillResult = true;

        Bundle bundle = hit.bundle;
        if (bundle == null) return false;

        // This age is only logged: a negative value from a clock change is shown as 1, and the
        // real expiry check is in prepareHit.
        long hitAge = System.currentTimeMillis() - hit.hitTime;
        if (hitAge < 0) {
            logger.warning("HitTime is in the future (clock change?)... setting to 1 from " + hitAge);
            hitAge = 1;
        }
        if (hitAge > maxHitAgeMillis) {
            logger.warning("HitTime may be too old for GoogleAnalyticsV4 to accept it = " + hitAge);
        }

        addCustomDimensions(bundle,params);
        fillFromBundle(bundle,event);

        if (TextUtils.isEmpty(event.getName())) {
            logger.warning("Event name is empty, drop it");
            fillResult = false;
        }

        return fillResult;
    }

    /**
     * Ignores null, empty or unchanged IDs; otherwise saves the ID under the same preference key
     * that initialize reads, so it wins over a generated one and is used by later batches.
     */
    public static void setClientId(Context context, String clientId) {
        if (!TextUtils.isEmpty(clientId) && !clientId.equals(AnalyticsService.clientId)) {
            SharedPreferences preferences = context.getSharedPreferences("ctxmdx_analytics", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ClientID", clientId);
            editor.apply();
            AnalyticsService.clientId = clientId;
            logger.info("GoogleAnalyticsV4 ClientID set to " + AnalyticsService.clientId);
        }

    }

    /**
     * The put* helpers write fixed Measurement Protocol parameter names; timing and event fields
     * share the same names through separate helpers.
     */
    private static void putScreenName(Map map, String value) {
        map.put("screen_name", value);
    }

    private static void putEventValue(Map map, String value) {
        map.put("event_value", value);
    }

    private static void putEventLabel(Map map, String value) {
        map.put("event_label", value);
    }
    private static void putEventAction(Map map, String value) {
        map.put("event_action", value);
    }

    private static void putLabel(Map map, String value) {
        map.put("event_label", value);
    }
    private static void putValue(Map map, String value) {
        map.put("event_value", value);
    }

    private static void putAction(Map map, String value) {
        map.put("event_action", value);
    }

    private static boolean hasTimingVariable(String value) {
        return !value.isEmpty();
    }
    private static boolean hasTimingLabel(String value) {
        return !value.isEmpty();
    }


    /**
     * Walks every bundle key, so the order of dimensions is the map's iteration order and later
     * duplicates overwrite earlier ones.
     */
    private static void addCustomDimensions(Bundle bundle, Map properties) {
        // parse custom dimensions, keyed as "cd" followed by the dimension index
        for(String key: bundle.keySet()){
            // Keys whose suffix matches no known dimension index are silently ignored, as are null
            // values.
            if (key.startsWith("cd") && !key.equals("cd") && bundle.get(key) != null) {
                GoogleAnalyticsCustomDimension dimension = Arrays.stream(GoogleAnalyticsCustomDimension.values()).filter(d -> matchesDimension(key, d)).findFirst().orElse(null);
                if (dimension != null) {
                    // The dimension name has all whitespace removed before truncation, e.g. "App
                    // Name" becomes "AppName", and the value is wrapped as {"value": ...} like the
                    // default properties.
                    properties.put(truncate(dimension.getName().replaceAll("\\s", ""),AnalyticsLimits.dataRetentionHours), Collections.singletonMap("value", truncate(bundle.getString(key),AnalyticsLimits.sessionTimeoutHours)));
                }
            }
        }
    }

    static {
        // Runs once when the class loads, before any hit can be checked for age.
        maxHitAgeMillis = TimeUnit.HOURS.toMillis(72L);
    }
}
