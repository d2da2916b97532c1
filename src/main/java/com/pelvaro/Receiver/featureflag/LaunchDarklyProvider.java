/*
 * Keeps a set of feature flag values for one mobile key, loaded first from a local cache and then
 * refreshed over HTTPS from the flag service. refresh checks the poll interval and the network,
 * then fetchFeatures gets the evaluation payload through the ConnectionProvider and parseResponse
 * and trims the flags the app doesn't manage. If the set differs from the current one,
 * fetchFeatures keeps it in memory and saveFeatures persists it in one content provider batch.
 * After a changed fetch, notifyChangedFeatures tells the listeners registered for each key about
 * new or changed values. The inner SdkConfig holds these hooks and shares the outer fields, such
 * as storage, cachedFlags and listeners.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchDarklyProvider {

    private static final String LOG_TAG = "LaunchDarklyProvider";
    /**
     * JSON text read by addCustomProperties, expected as an object holding a "CustomProperties"
     * array of name/value objects.
     */
    private String customProperties;
    /**
     * Name passed to LaunchDarklyFeatures.getInstance to decide which flags are managed and which
     * are UI features.
     */
    private String prefsName;
    /**
     * Milliseconds, compared in shouldRefresh with the time since the last fetch.
     */
    private long pollInterval;
    private ProviderConfig config;
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    private Handler handler;
    /**
     * Hooks the provider calls for timing, caching, persistence, notification and network checks;
     * it also carries the LDUser.Callback methods, so the same object is handed to LDUser.
     */
    public interface ProviderConfig  extends LDUser.Callback{
        long getPollInterval();
        HashMap<String, Object> loadFeatures(String mobileKey, Context context);
        void saveLastFetchTime(long millis);

        void removeUnmanagedFeatures(Context context, LDFeaturesEval features);

        void saveFeatureSet(Context context, LDFeaturesEval newFeatures, String mobileKey);

        void notifyListeners(Context context, String key, Object value, boolean isNew);

        boolean isNetworkAvailable(Context context);

  boolean isStreaming();
  String getApiKey();
  long getLastFetchTime();
    }

    /**
     * Default ProviderConfig backed by this provider's own fields; as an inner class it reads and
     * writes pollInterval, storage, cachedFlags, listeners and lastFetchTime directly.
     */
    private class SdkConfig implements ProviderConfig{

        @Override
        public long getPollInterval() {
            return pollInterval;
        }

        @Override
        public String getUserId() {
            // An empty or null sdkName falls back to a fixed identifier, so the user id is never
            // empty.
            if (TextUtils.isEmpty(sdkName)) {
                return "ReceiverForAndroid";
            } else {
                return sdkName;
            }
        }

        @Override
        public String getUniqueKey() {
            return mobileKey;
        }

        @Override
        public String getApiKey() {
            return apiKey;
        }

        @Override
        public long getLastFetchTime() {
            // The in-memory time wins once a fetch has been saved in this process; while it is
            // still 0 the stored time is used, so the poll interval spans restarts.
            if (lastFetchTime > 0) {
                return lastFetchTime;
            } else {
                return storage.getLastFeatureUpdateTime();
            }
        }

        @Override
        public HashMap<String, Object> loadFeatures(String mobileKey, Context context) {
            HashMap<String, Object> fs = null;
            // Reads the persisted Feature rows under featuresLock, the same lock saveFeatureSet
            // holds, so a load can't interleave with a batch write. Only non-null entries are
            // copied, keyed by mFeatureName rather than by the map key.
            synchronized (featuresLock) {
                HashMap<String, Feature> cachedFlags = Feature.getFeatures(mobileKey, context);
                fs = new HashMap<String, Object>();
                if (cachedFlags != null) {
                    for (String key : cachedFlags.keySet()) {
                        Feature cachedValue = cachedFlags.get(key);
                        if (cachedValue != null) {
                            fs.put(cachedValue.mFeatureName, cachedValue.mFeatureValue);
                        }
                    }
                }
            }
            return fs;
        }

        @Override
        public void saveLastFetchTime(long millis) {
            // Written both to storage and to the field, so getLastFetchTime sees it without
            // rereading storage.
            storage.setLastFeatureUpdateTime(millis);
            lastFetchTime = millis;
        }

        @Override
        public void notifyListeners(Context context, String key, Object value, boolean isNew) {
            // Callbacks run while the listeners lock is held, so addListener and removeListener on
            // other threads wait until every callback for the key has returned. A key with no list
            // is ignored.
            synchronized (listeners) {
                ArrayList<LaunchDarklyService.LaunchDarklyFeatureChangeListener> cbs = listeners.get(key);

                if (cbs != null) {
                    for (LaunchDarklyService.LaunchDarklyFeatureChangeListener cb : cbs) {
                        if (cb != null) {
                            cb.onChange(value);
                        }
                    }
                }
            }
        }

        @Override
        public void saveFeatureSet(Context context, LDFeaturesEval newFeatures, String mobileKey) {
             synchronized (featuresLock) {
                 // saveFeatures removes the entries it matches from the old cachedFlags map and
                 // returns a new map, so the field is swapped inside the lock.
                 cachedFlags = saveFeatures(context, newFeatures, cachedFlags, mobileKey);
            }
        }

        @Override
        public void removeUnmanagedFeatures(Context context, LDFeaturesEval features) {

            // Drops from the fetched set each flag whose name LaunchDarklyFeatures for prefsName
            // doesn't know, so only known flags are compared, stored and notified.
            if (features != null) {
                for (LDFeature featureFlag : features.getFeatureList()) {

                    if (!LaunchDarklyFeatures.getInstance(context, prefsName).hasFeature(featureFlag.getName())) {
                        features.remove(featureFlag.getName());
                    }
                }
            }
        }

        @Override
        public boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A network that is still connecting counts as available; a null active network means
            // none.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }

      @Override
      public boolean isStreaming() {
        // Always true, so refresh delivers change notifications on a new background thread rather
        // than through the main-thread handler.
        return true;
      }

        @Override
        public void addCustomProperties(Context context, Bundle customValues) {
            // A null bundle is left alone. Each array element's "name" and "value" become a string
            // entry, so {"CustomProperties":[{"name":"tier","value":"gold"}]} puts tier=gold. A
            // parse error is logged, and entries put before it stay in the bundle.
            if (customValues != null) {
                try {
                    JSONObject jo = new JSONObject(customProperties);
                    JSONArray ja = jo.getJSONArray("CustomProperties");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject p = ja.getJSONObject(i);
                        customValues.putString(p.getString("name"), p.getString("value"));
                    }

                } catch (JSONException e) {
                    Logger.log(LOG_TAG, "Json parsing error: " + e.getMessage(), Log.ERROR);
                }
            }
        }
    }

    /**
     * Outcome of fetchFeatures; only SUCCESS_CHANGE leads refresh to notify listeners.
     */
    public enum RefreshResult {
        SUCCESS_NO_CHANGE,
        SUCCESS_CHANGE,
        FAIL
    };

    /**
     * Preferences shared with SdkConfig for the current user and the persisted last fetch time.
     */
    private Preferences storage;
    private ConnectionProvider connectionProvider;
    private String mobileKey;
    /**
     * Current in-memory set; replaced whole by fetchFeatures and read by getFeature without a
     * lock.
     */
    private LDFeaturesEval features = null;
    private String apiKey;
    private String sdkName;
    /**
     * 0 means no fetch has been saved in this process yet.
     */
    private long lastFetchTime = 0;
    /**
     * Guards cachedFlags and reads of the persisted Feature rows.
     */
    private Object featuresLock = new Object();
    private LDUser userContext;
    /**
     * Feature objects last written to the content provider, keyed by flag name; they carry the row
     * ids needed to update or delete rows.
     */
    private HashMap<String, Feature> cachedFlags = new HashMap<String, Feature>();

    /**
     * Change listeners per flag key; several may share a key, and the map itself serves as the
     * lock.
     */
    private HashMap<String, ArrayList<LaunchDarklyService.LaunchDarklyFeatureChangeListener>> listeners = new HashMap<String, ArrayList<LaunchDarklyService.LaunchDarklyFeatureChangeListener>>();

    public LaunchDarklyProvider(Context context, String mobileKey, String customProperties, String prefsName, String apiKey, long pollInterval, String sdkName) {

        this.mobileKey = mobileKey;
        this.customProperties = customProperties;
        this.prefsName = prefsName;
        this.apiKey = apiKey;
        this.pollInterval = pollInterval;
        this.handler = new Handler(Looper.getMainLooper());
        this.sdkName = sdkName;
        // Storage is set before SdkConfig is created, since its getLastFetchTime falls back to
        // storage.
        storage = Preferences.getPreferences(context);
        storage.setCurrentUser(this.mobileKey);

        config = new SdkConfig();


        // LDUser receives config as its callback, so it can ask it for user id, unique key and
        // custom properties.
        userContext = new LDUser(context, config);

        // Seeds features from the local cache so getFeature returns stored values before the first
        // network refresh; an empty cache gives an empty set, never null.
        HashMap<String, Object> cv = config.loadFeatures(this.mobileKey, context);
        this.features = toFeatureSet(cv);

    // Default transport; setConnectionProvider can later swap in any other ConnectionProvider.
    setConnectionProvider(new HttpConnectionProvider());
    }

    private class HttpConnectionProvider implements ConnectionProvider {
        @Override
        public HttpURLConnection connect() throws IOException {
            return buildRequest();
        }
    }

    private HttpURLConnection buildRequest() throws IOException {
        // The user description from LDUser.toString is Base64-encoded with the URL-safe alphabet
        // and no line breaks, so it fits in the path as a single segment and appendEncodedPath
        // adds it unescaped. getBytes uses the platform default charset.
        byte[] usrBytes = Base64.encode(userContext.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        String user = new String(usrBytes, "UTF-8");

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("app.launchdarkly.com")
                .path("msdk/eval/users/")
                .appendEncodedPath(user);
        // The connection is only configured here; nothing is sent until parseResponse asks for the
        // response code.
        HttpURLConnection res = openConnection2(builder.toString(), "GET");
        res.setRequestProperty("Content-Type", "application/json");
        return res;
    }

    boolean shouldRefresh() {

        long lastFetch = config.getLastFetchTime();

        long now = System.currentTimeMillis();
        // With a poll interval of 60000, a last fetch at 40000 and now at 100000, margin is 60000,
        // which is not greater than the interval, so no refresh; at 100001 it refreshes. A last
        // fetch of 0 always refreshes.
        long margin = now - lastFetch;
        long interval = config.getPollInterval();

        if (lastFetch == 0 || margin > interval) {
            return true;
        } else {
            return false;
        }

    }

    public void addListener(String key, LaunchDarklyService.LaunchDarklyFeatureChangeListener listener) {

        synchronized (listeners) {
            ArrayList<LaunchDarklyService.LaunchDarklyFeatureChangeListener> cbs = listeners.get(key);
            // The list for a key is created on first use; the same listener added twice is kept
            // twice and so called twice.
            if (cbs == null) {
                cbs = new ArrayList<LaunchDarklyService.LaunchDarklyFeatureChangeListener>();
                listeners.put(key, cbs);
            }
            cbs.add(listener);
        }
    }

    public void removeListener(String key, LaunchDarklyService.LaunchDarklyFeatureChangeListener listener) {
        synchronized (listeners) {
            ArrayList<LaunchDarklyService.LaunchDarklyFeatureChangeListener> cbs = listeners.get(key);
            if (cbs != null) {
                // Removes one occurrence; an emptied list stays in the map.
                cbs.remove(listener);
            }
        }
    }

    /**
     * Wraps each cached value in an LDFeature under its key; a null map gives an empty set.
     */
    public static LDFeaturesEval toFeatureSet(HashMap<String, Object> cv) {
        LDFeaturesEval features = new LDFeaturesEval();
        if (cv != null) {
            for (String key : cv.keySet()) {
                LDFeature fe = new LDFeature();
                fe.setValue(cv.get(key));
                features.add(key, fe);
            }
        }
        return features;
    }

    public void refresh(final Context context, boolean force) {

        // force skips the interval check but not the network check.
        if (force || shouldRefresh()) {

            // The set from before the fetch is kept so the notifier can compare it with whatever
            // fetchFeatures installs.
            final LDFeaturesEval oldFeatures = this.features;

            // A one-element array, because the anonymous Runnables below can only capture
            // effectively final locals.
            final boolean[] changed = new boolean[1];

            RefreshResult res = RefreshResult.FAIL;
            if (config.isNetworkAvailable(context)) {
                long start = SystemClock.elapsedRealtime();
                try {
                    res = fetchFeatures(context);
                } catch (Exception ex) {
                    Logger.error(LOG_TAG, "Exception thrown = " + ex.getMessage(), ex);
                }

                Logger.info(LOG_TAG, "finished update, took = " + (SystemClock.elapsedRealtime() - start));
            } else {
                Logger.info(LOG_TAG, "Network not available");
                res = RefreshResult.FAIL;
            }

            changed[0] = (res == RefreshResult.SUCCESS_CHANGE);

            // The Runnables read the features field when they run, not when they are created, so
            // they see the set as it is at that moment.
            if (config.isStreaming()) {
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        if (changed[0]) {
                            notifyChangedFeatures(context, features, oldFeatures);
                        }
                    }
                });
                th.start();
            } else {

                this.handler.post(new Runnable() {
                    public void run() {
                        if (changed[0]) {
                            notifyChangedFeatures(context, features, oldFeatures);
                        }
                    }
                });
            }
        } else {
            Logger.info(LOG_TAG, "Features refresh not required");
        }
    }

    /**
     * Any outcome other than a parsed LDFeaturesEval returns FAIL and leaves the features field and
     * the fetch time as they were, so the next refresh tries again.
     */
    public RefreshResult fetchFeatures(Context context) {

                Logger.info(LOG_TAG, "LaunchDarklyProvider refresh");
                RefreshResult res = RefreshResult.FAIL;

                try {

                    //Open a connection to the launch darkly servers and retrieve the payload for the
                    // user that have supplied
                    HttpURLConnection con = connectionProvider.connect();

                    // parseResponse closes the stream and disconnects, whatever it returns.
                    GsonClass result = parseResponse(con);

                    if (result == null) {
                        Logger.warn(LOG_TAG, "Couldn't convert JSON response to java objects");
                        return RefreshResult.FAIL;
                    }

                    if (result instanceof LDFeaturesEval) {
                        LDFeaturesEval newFeatures = (LDFeaturesEval) result;
                        // Unmanaged flags are removed before the comparison, so a change only in a
                        // flag the app doesn't manage counts as no change.
                        config.removeUnmanagedFeatures(context, newFeatures);
                        // A nonzero compare result means the sets differ; only then is the field
                        // replaced and the set persisted.
                        if (LDFeaturesEval.compare(features, newFeatures) != 0) {
                            res = RefreshResult.SUCCESS_CHANGE;
                            Logger.debug(LOG_TAG , "New LaunchDarkly features received.");
                            features = newFeatures;

                            // update and persist the features
                            config.saveFeatureSet(context, newFeatures, mobileKey);
                        } else {
                            res = RefreshResult.SUCCESS_NO_CHANGE;
                            Logger.debug(LOG_TAG , "No change in the LaunchDarkly features");
                        }
                        // Recorded for both success results, so an unchanged payload still
                        // restarts the poll interval.
                        config.saveLastFetchTime(System.currentTimeMillis());
                    }
                    else if (result instanceof ErrorResponse) {
                        res = RefreshResult.FAIL;
                        ErrorResponse er = (ErrorResponse) result;
                        Logger.warn(LOG_TAG, "LaunchDarkly error = " + er);
                    }

                } catch (MalformedURLException e) {
                    Logger.error(LOG_TAG, "Malformed URL for LaunchDarkly = " , e);
                } catch (IOException e) {
                    Logger.error(LOG_TAG, "IOException sending to LaunchDarkly = " , e);
                }

                return res;

    }

    /**
     * Returns an LDFeaturesEval for HTTP 200, an ErrorResponse parsed from the error body for any other
     * code, or null if anything throws. The stream and the connection are always closed.
     */
    public static GsonClass parseResponse(HttpURLConnection con) {

        GsonClass ret = null;
        InputStream is = null;
        try {
            int code = con.getResponseCode();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            con.getErrorStream();
            Logger.info(LOG_TAG, "LaunchDarkly response, code : " + code);
            // For code 200 the body comes from getInputStream, otherwise from getErrorStream,
            // which can be null when there is no error body; reading that null throws, and the
            // catch turns it into a null result.
            if (code == 200) {
                is = con.getInputStream();
            } else {
                is = con.getErrorStream();
            }

            if (code != 200) {
                //Handle error
                Logger.warn(LOG_TAG, "Error while executing LaunchDarkly response, Response Code : " +
                        code);

                ret = gson.fromJson ( new JsonReader(new InputStreamReader(is)), ErrorResponse.class);
            } else {

                // The whole body is read as UTF-8 text and parsed as one JSON object mapping flag
                // key to value.
                String result = org.apache.commons.io.IOUtils.toString(is, "UTF-8");
                JSONObject params = new JSONObject(result);

                Iterator<String> keys = params.keys();
                LDFeaturesEval flags = new LDFeaturesEval();
                while (keys.hasNext()){
                    String key = keys.next();
                    Object value = params.get(key);

                    // Boolean or String
                    if(value instanceof  String || value instanceof Boolean){

                        LDFeature flag = new LDFeature();
                        flag.setValue(value);

                        flags.add(key , flag);

                    }
                }
                ret = flags;


            }
        } catch (Exception ex) {
            Logger.warn( LOG_TAG, "Exception occurred while processing LaunchDarkly response : " +
                    ex);
        } finally {

            // Close failures are ignored, so they can't replace the parsed result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }

            if (con != null) {
                con.disconnect();
            }
        }

        return ret;
    }

    /**
     * Walks only the new set: a key absent from the old set is reported with isNew true, a key
     * whose LDFeature differs is reported with false, and equal keys are skipped. Keys that
     * disappeared are not reported, and a null old set makes every key new.
     */
    private void notifyChangedFeatures(Context context, LDFeaturesEval newFeatures, LDFeaturesEval oldFeatures) {

        if (newFeatures != null) {
            for (LDFeature feature : newFeatures.getFeatureList()) {
                String key = feature.getName();
                if (oldFeatures != null && oldFeatures.hasFeature(key)) {
                    if (!feature.equals(oldFeatures.getFeature(key))) {
                        config.notifyListeners(context, feature.getName(), feature.getValue(), false);
                    }
                } else {
                    config.notifyListeners(context, feature.getName(), feature.getValue(), true);
                }
            }
        }
    }

    public Object getFeature(String key) {
        // features is assigned in the constructor from a set that is never null; what an unknown
        // key returns is up to LDFeaturesEval.getFeatureValue.
        return features.getFeatureValue(key);
    }

    public void setConnectionProvider(ConnectionProvider con) {
        this.connectionProvider = con;
    }

    /**
     * Source of the HTTP connection that fetchFeatures reads; connect returns a configured
     * connection that parseResponse then sends.
     */
    public interface ConnectionProvider {
        HttpURLConnection connect() throws IOException;
    }

    private HttpURLConnection openConnection2(String uri, String method) throws IOException {
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Authorization carries the API key from config behind an "api_key " prefix.
        conn.setRequestProperty("Authorization", "api_key " + config.getApiKey());
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "*/*");
        // Reads that stall for ten seconds throw, which fetchFeatures or parseResponse turns into
        // a failed fetch.
        conn.setReadTimeout(10000);
        return conn;
    }

    /**
     * Builds the new name-to-Feature map for newFeatures and writes it in one content provider
     * batch: keys found in cachedFeatures reuse their Feature, new keys get a fresh Feature tagged
     * with source, and any cached key left over is deleted. Matched keys are removed from
     * cachedFeatures itself. A null newFeatures returns cachedFeatures untouched.
     */
    HashMap<String, Feature> saveFeatures(Context context, LDFeaturesEval newFeatures, HashMap<String, Feature> cachedFeatures, String source) {

        if (newFeatures != null) {
            List<LDFeature> features = newFeatures.getFeatureList();
            HashMap<String, Feature> nFlags = new HashMap<String, Feature>(features.size());


            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentResolver resolver = context.getContentResolver();

            for (LDFeature feature : features) {
                String key = feature.getName();

                Feature flag = null;
                // A key already cached keeps its Feature, so its id and was-enabled mark carry over
                // to the update.
                if (cachedFeatures != null && cachedFeatures.containsKey(key)) {
                    flag = cachedFeatures.get(key);

                    // update value of the flag
                    Object value = feature.getValue();

                    // update preference
                    flag.setFlagUiFeature(LaunchDarklyFeatures.getInstance(context, prefsName).getFeatures(key).isUIFeature());

                    // a flag switched from true to false becomes stale, one switched to true is not
                    if (flag.mFeatureValue instanceof Boolean && value instanceof Boolean) {
                        // A false-to-false change, or a non-boolean value on either side, leaves
                        // the was-enabled mark as it was.
                        boolean oldVal = ((Boolean) flag.mFeatureValue).booleanValue();
                        boolean newVal = ((Boolean) value).booleanValue();

                        if (oldVal && !newVal) {
                            flag.setWasEnabled(true);
                        } else if (newVal) {
                            flag.setWasEnabled(false);
                        }
                    }

                    flag.mFeatureValue = value;

                } else {
                    // this is brand new
                    flag = new Feature();
                    // A new Feature has no row id yet; it gets one from the batch results after
                    // applyBatch.
                    flag.mFeatureName = key;
                    flag.mFeatureValue = feature.getValue();
                    flag.mClientKey = source;
                    flag.setFlagUiFeature(LaunchDarklyFeatures.getInstance(context, prefsName).getFeatures(key).isUIFeature());
                    flag.setWasEnabled(false);
                }

                nFlags.put(key, flag);

                if (cachedFeatures != null) {
                    // Removing matched keys leaves cachedFeatures holding only flags missing from
                    // the new payload, which the loop below deletes.
                    cachedFeatures.remove(key);
                }

                flag.addSaveOps(operations, true);
            }

            // we need to delete flags
            if (cachedFeatures != null && cachedFeatures.size() > 0) {
                for (String key : cachedFeatures.keySet()) {
                    Feature flag = cachedFeatures.get(key);
                    if (flag != null) {
                        // Each delete targets the row id in mId, appended to Feature.CONTENT_URI.
                        operations.add(
                                ContentProviderOperation.newDelete(ContentUris.withAppendedId(Feature.CONTENT_URI, flag.mId))
                                        .build()
                        );
                    }
                }
            }

            ContentProviderResult[] results = null;
            try {
                // The batch goes to the provider authority named here; a RemoteException or
                // OperationApplicationException leaves results null, so no ids are updated, but
                // nFlags is still returned.
                results = resolver.applyBatch("com.pelvaro.Receiver.featureflag.FeatureFlagContentProvider", operations);

                if (results != null) {
                    Logger.info(LOG_TAG, "New features saved, count : " + results.length);
                }

            } catch (RemoteException ex) {
            } catch (OperationApplicationException ex) {
            }

            // set the ids on all the new features
            if (results != null && nFlags.size() > 0) {
                for (String key : nFlags.keySet()) {
                    Feature flag = nFlags.get(key);
                    // mBackReference serves as an index into the batch results, and negative or
                    // out-of-range values are skipped. The id is the last path segment of that
                    // result's URI, so a URI ending in the segment 42 sets mId to 42; a
                    // non-numeric segment keeps the old id.
                    if (results.length > flag.mBackReference && flag.mBackReference >= 0) {
                        ContentProviderResult r = results[flag.mBackReference];

                        Uri u = r.uri;
                        try {
                            flag.mId = Long.valueOf(u.getLastPathSegment());
                        } catch (NumberFormatException nfe) {
                                  Logger.warn(LOG_TAG, "NumberFormatException while converting to long");
                        }
                    }
                }
            }

            return nFlags;
        }
        // Reached only when newFeatures is null, so the cache is kept as it was.
        return cachedFeatures;
    }

}
