/*
 * Turns events into a JSON array and posts it to an authorization's event hub URL, with the tenant
 * and property headers. Every post runs through RetryStrategy. The list variant splits events into
 * batches and stamps sync times on the authorization. It deletes only the batches that were
 * delivered and saves the authorization once at the end.
 */
package com.pelvaro.cas;

import android.content.Context;
import android.util.Log;

import com.pelvaro.cas.database.AppDatabase;
import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.database.entity.Event;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts events to the event hub endpoint of a tracker's authorization, in batches of at most
 * maxEventCount; stored events that were delivered are deleted.
 */
public class EventSender {
    private static final String TAG = "CAS-EventSender";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single OkHttpClient is shared by every sender, so they all use one connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final CasConfiguration configuration;
    private final RetryStrategy retryStrategy;
    private final AppDatabase repository;

    public EventSender(Context context, CasConfiguration configuration, RetryStrategy retryStrategy, AppDatabase repository) {
        this.context = context;
        this.configuration = configuration;
        this.retryStrategy = retryStrategy;
        this.repository = repository;
    }

    /**
     * Sends one event that was never stored.
     */
    public boolean send(Authorization authorization, Event event) {
        // When the authorization is unusable, this returns false without a request, and the
        // database is left untouched.
        return isUsable(authorization) && retryStrategy.run(() -> post(authorization, Collections.singletonList(event)));
    }

    /**
     * Sends stored events; true when at least one batch was delivered.
     */
    public Boolean send(Authorization authorization, List<Event> events) {
        if (!isUsable(authorization) || events == null || events.isEmpty()) {
            return false;
        }
        boolean anySent = false;
        // The floor of 1 keeps the loop moving when maxEventCount is zero or negative. For 7
        // events and a maximum of 3, the batches are [0,3), [3,6) and [6,7).
        int batchSize = Math.max(1, configuration.getMaxEventCount());
        for (int start = 0; start < events.size(); start += batchSize) {
            List<Event> batch = events.subList(start, Math.min(events.size(), start + batchSize));
            long now = System.currentTimeMillis();
            // lastSyncTime records every attempt; lastSuccessfulSyncTime gets the same value only
            // when the batch was delivered.
            authorization.setLastSyncTime(now);
            if (retryStrategy.run(() -> post(authorization, batch))) {
                authorization.setLastSuccessfulSyncTime(now);
                // Batches that failed are not deleted, so they stay stored for a later send.
                repository.eventDao().deleteEvents(batch);
                anySent = true;
            }
        }
        // The authorization is saved even when no batch was delivered, so the attempt time is
        // kept.
        repository.authorizationDao().updateAuthorization(context, authorization);
        return anySent;
    }

    private static boolean isUsable(Authorization authorization) {
        return authorization != null && authorization.isValid() && authorization.getEventHubEndpointUrl() != null;
    }

    private static boolean post(Authorization authorization, List<Event> events) throws IOException, JSONException {
        JSONArray body = new JSONArray();
        for (Event event : events) {
            body.put(toJson(event, authorization.getMetadata()));
        }
        Request.Builder request = new Request.Builder().url(authorization.getEventHubEndpointUrl())
                .post(RequestBody.create(JSON, body.toString()));
        if (authorization.getTenant() != null) {
            // header() replaces earlier values, so a property named Authorization overrides the
            // tenant value.
            request.header("Authorization", authorization.getTenant());
        }
        Map<?, ?> headers = authorization.getProperties();
        if (headers != null) {
            for (Map.Entry<?, ?> header : headers.entrySet()) {
                request.header(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }
        // Any non-2xx status returns false and an IOException is thrown, so RetryStrategy tries
        // again in both cases; the response is closed either way.
        try (Response response = client.newCall(request.build()).execute()) {
            Log.d(TAG, "Sent " + events.size() + " events, status " + response.code());
            return response.isSuccessful();
        }
    }

    private static JSONObject toJson(Event event, Map<?, ?> metadata) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", event.getEventServerId());
        json.put("type", event.getType());
        json.put("timestamp", event.getEventTimestamp());
        json.put("trackerId", event.getTrackerId());
        json.put("payload", event.getPayload());
        json.put("productName", event.getProductName());
        json.put("productVersion", event.getProductVersion());
        json.put("deviceInfo", toJson(event.getDeviceInfo()));
        json.put("additionalInfo", toJson(event.getAdditionalInfo()));
        json.put("metadata", toJson(metadata));
        return json;
    }

    private static JSONObject toJson(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Data wrappers are unwrapped to their values and nested maps become nested
                // objects; a null map gives an empty object.
                Object value = entry.getValue() instanceof Data ? ((Data) entry.getValue()).getValue() : entry.getValue();
                json.put(String.valueOf(entry.getKey()), value instanceof Map ? toJson((Map<?, ?>) value) : value);
            }
        }
        return json;
    }
}
