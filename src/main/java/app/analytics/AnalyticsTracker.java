package app.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.pelvaro.util.Log;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's analytics entry point. Nothing is recorded until initialize has been given at least
 * one analytics platform with CEIP (usage data) not disabled by MDM. Each event carries the user
 * properties and the current session and app set so far; recorded events wait in a bounded queue
 * until send() writes them to the log.
 */
public final class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    /** The oldest events are dropped beyond this many unsent ones. */
    static final int MAX_PENDING = 500;

    private static AnalyticsTracker instance;

    private Context context;
    private final Set<Object> platforms = new HashSet<>();
    private boolean ceipDisabled;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private Object sessionDetails;
    private Object currentApp;
    private final ArrayDeque<Map<String, Object>> pending = new ArrayDeque<>();

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * platforms holds the analytics platforms that the app enabled; an empty set, or CEIP disabled,
     * keeps tracking off.
     */
    public synchronized void initialize(Context context, Set platforms, boolean isCeipDisabled) {
        this.context = context == null ? null : context.getApplicationContext();
        this.platforms.clear();
        if (platforms != null) {
            this.platforms.addAll(platforms);
        }
        this.ceipDisabled = isCeipDisabled;
    }

    /** True once events are being recorded. */
    public synchronized boolean isAccessible() {
        return !platforms.isEmpty() && !ceipDisabled;
    }

    /** True while the device has a connected network to send over. */
    public synchronized boolean isServerReachable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public synchronized void startSession(Object details) {
        sessionDetails = details;
    }

    public synchronized void setSessionDetails(Object details) {
        sessionDetails = details;
    }

    /** Ends the session: later events carry the given details (none for null) and no app. */
    public synchronized void resetSession(Object details) {
        sessionDetails = details;
        currentApp = null;
    }

    public synchronized void setCurrentApp(Object app) {
        currentApp = app;
    }

    /** Drops the user properties, the session and every unsent event. */
    public synchronized void reset() {
        properties.clear();
        sessionDetails = null;
        currentApp = null;
        pending.clear();
    }

    /** A user property, sent with every later event; a null value removes it. */
    public synchronized void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, String.valueOf(value));
        }
    }

    /** Sets each of the bundle's values as a user property. */
    public synchronized void trackBundle(Bundle bundle) {
        for (Map.Entry<String, Object> entry : toAttributes(bundle).entrySet()) {
            setProperty(entry.getKey(), entry.getValue());
        }
    }

    public void trackEvent(String eventName) {
        record(eventName, Collections.emptyMap());
    }

    /**
     * attributes may be a Map, a Bundle or a JSONObject; any other value is recorded under the key
     * "value".
     */
    public void trackEvent(String eventName, Object attributes) {
        record(eventName, toAttributes(attributes));
    }

    public void trackEvent(String eventName, String dimension, Object value) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(dimension, value);
        record(eventName, attributes);
    }

    /** A TAP event: its type is recorded with its metadata. */
    public void sendEvent(Object eventType, String eventName, Object metadata) {
        Map<String, Object> attributes = toAttributes(metadata);
        attributes.put("eventType", String.valueOf(eventType));
        record(eventName, attributes);
    }

    public void trackDownloadStatus(String eventName, String status, int code, String domain, String description) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("status", status);
        attributes.put("code", code);
        attributes.put("domain", domain);
        attributes.put("description", description);
        record(eventName, attributes);
    }

    public void trackStoreConfigurationEvent(String eventName, String storeUrl, String storeType,
                                             boolean isRestrictUserStoreModification, boolean isMdmStoreConfig) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("storeUrl", storeUrl);
        attributes.put("storeType", storeType);
        attributes.put("isRestrictUserStoreModification", isRestrictUserStoreModification);
        attributes.put("isMdmStoreConfig", isMdmStoreConfig);
        record(eventName, attributes);
    }

    public void trackUsernameEvent(String eventName, String storeUrl, boolean isUserNameRetrieved) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("storeUrl", storeUrl);
        attributes.put("isUserNameRetrieved", isUserNameRetrieved);
        record(eventName, attributes);
    }

    /** Writes the unsent events to the log, oldest first, and empties the queue. */
    public void send() {
        for (Map<String, Object> event : takePending()) {
            Log.i(TAG, new JSONObject(event).toString());
        }
    }

    synchronized List<Map<String, Object>> takePending() {
        List<Map<String, Object>> events = new ArrayList<>(pending);
        pending.clear();
        return events;
    }

    private synchronized void record(String eventName, Map<String, Object> attributes) {
        if (!isAccessible()) {
            return;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("eventName", eventName);
        event.put("attributes", new LinkedHashMap<>(attributes));
        event.put("properties", new LinkedHashMap<>(properties));
        if (sessionDetails != null) {
            event.put("session", String.valueOf(sessionDetails));
        }
        if (currentApp != null) {
            event.put("app", String.valueOf(currentApp));
        }
        if (pending.size() == MAX_PENDING) {
            pending.removeFirst();
        }
        pending.addLast(event);
    }

    private static Map<String, Object> toAttributes(Object source) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        if (source instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
                attributes.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (source instanceof Bundle) {
            Bundle bundle = (Bundle) source;
            for (String key : bundle.keySet()) {
                attributes.put(key, bundle.get(key));
            }
        } else if (source instanceof JSONObject) {
            JSONObject json = (JSONObject) source;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                attributes.put(key, json.opt(key));
            }
        } else if (source != null) {
            attributes.put("value", source);
        }
        return attributes;
    }
}
