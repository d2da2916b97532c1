/*
 * Records events for one tracker id. On construction it loads or creates that id's stored
 * authorization on the io scheduler and keeps it once it arrives on the main scheduler; a new or
 * invalid row publishes the id so CasManager asks the host to authorize. sendEvent queues an event
 * by inserting a row through the event content provider, while sendEventImmediately builds an
 * Event and hands it, with the loaded authorization, to EventSender at once. Both add collected
 * device information to the payload when the configuration asks for it.
 */
package com.pelvaro.cas;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import app.dao.AuthorizationDao;


import com.pelvaro.cas.database.AppDatabase;
import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.database.entity.Event;

import com.google.gson.Gson;


import app.eventbus.ContextEventBus;
import app.eventbus.QueueNames;


import schedulers.RxSchedulers;


import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {
    private int trackerId;
    private ProductInfo productInfo;
    private Context context;
    private AppDatabase authorizationStore;
    private CasConfiguration configuration;
    /**
     * Null until the asynchronous load delivers it, so sendEventImmediately called right after
     * construction passes null to the sender.
     */
    Authorization authorization;

    public Tracker(Context context, int trackerId, ProductInfo productInfo, RxSchedulers scheduler,
                   AppDatabase authorizationStore, CasConfiguration configuration) {
        Log.i("CAS-Tracker", "Creating tracker, id : " + trackerId);
        this.context = context;
        this.trackerId = trackerId;
        this.productInfo = productInfo;
        this.authorizationStore = authorizationStore;
        this.configuration = configuration;

        // Errors from the load are dropped by the empty onError, which also leaves authorization
        // null.
        Single.create(emitter -> loadAuthorization(emitter)).subscribeOn(scheduler.io()).observeOn(scheduler.main()).subscribe(new SingleObserver() {
            @Override
            public void onSubscribe(Disposable subscription) {
            }

            @Override
            public void onSuccess(Object o) {
                setAuthorization((Authorization) o);
            }

            public void setAuthorization(Authorization authorization) {
                Tracker.this.authorization = authorization;
            }

            @Override
            public void onError(Throwable th) {
            }
        });

    }

    public void sendEvent(String eventType, HashMap payload) {
        if (productInfo == null) {
            Log.e("CAS-Tracker", "Not inserting the event as CASContext is null");
            return;
        }
        Log.d("CAS-Tracker", "Inside sendEvent()");
        Gson gson = new Gson();
        ContentValues values = new ContentValues();
        // Each column holds a plain value; the user map is stored as Gson JSON and the payload as
        // a JSON string built below.
        values.put("tracker_id", trackerId);
        values.put("type", eventType);
        values.put("prod", productInfo.getProductName());
        values.put("prodVer", productInfo.getProductVersion());
        values.put("dvc", productInfo.getDevice());
        values.put("user", gson.toJson(productInfo.getUser()));
        if (configuration.getSendDeviceInfo()) {
            // Unlike sendEventImmediately, this puts device_information into the caller's own map,
            // so the caller sees the added entry afterwards.
            if (payload == null) {
                payload = new HashMap();
            }
            payload.put("device_information", new Data(new DeviceInfoCollector(context).collect()));
        }

        try {
            JSONObject jsonObject = toJsonPayload(payload);
            values.put("payload", jsonObject.toString());
        } catch (JSONException e) {
            Log.e("CAS-Tracker", "Error while converting payload to JSON");
            return;
        }
        // Insertion goes through the content resolver rather than the database directly; a JSON
        // failure above returns before anything is inserted.
        context.getContentResolver().insert(EventContentProvider.Companion.getContentUri(), values);
    }

    public boolean sendEventImmediately(String eventType, HashMap data) {
        if (productInfo == null) {
            Log.e("CAS-Tracker", "Not inserting the event as CASContext is null");
            return false;
        }
        boolean success;
        try {
            Log.d("CAS-Tracker", "Inside sendEventImmediate() with event type: " + eventType);
            if (configuration.getSendDeviceInfo()) {
                if (data == null) {
                    data = new HashMap();
                } else {
                    // Copies the caller's map before adding device_information, so the caller's
                    // map is left unchanged.
                    data = new HashMap(data);
                }
                data.put("device_information", new Data(new DeviceInfoCollector(context).collect()));
            }
            Event event = new EventFactory().createEvent(trackerId, eventType, data, productInfo);
            EventSender sender = new EventSender(context, configuration, new RetryStrategy(), authorizationStore);
            success = sender.send(authorization, event);
        } catch (Exception ex) {
            Log.e("CAS-Tracker", "Error while sending event immediately: " + ex.getMessage());
            success = false;
        }

        return success;
    }

    /**
     * Each value must be a Data; its unwrapped value is put as is, and an unwrapped value that is
     * itself a HashMap is converted recursively, so {a: Data(1)} becomes {"a":1}. A non-Data value
     * throws ClassCastException, which propagates out of sendEvent.
     */
    private JSONObject toJsonPayload(HashMap payload) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (String key : (Set<String>) payload.keySet()) {
            Object value = ((Data) payload.get(key)).getValue();
            if (value instanceof HashMap) {
                value = toJsonPayload((HashMap) value);
            }
            jsonObject.put(key, value);
        }
        return jsonObject;
    }

    private void loadAuthorization(SingleEmitter emitter) {
        // Skips the lookup when the subscriber has already disposed.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(getOrCreateAuthorization(context, trackerId, authorizationStore));
        }
    }

    /**
     * Synchronized on the Tracker class so two trackers with the same id cannot both miss the
     * lookup and insert two rows. A new row starts invalid with the tracker id set, and the id is
     * published on the queue so CasManager calls onAuthorizationRequired.
     */
    static synchronized Authorization getOrCreateAuthorization(Context context, int trackerId, AppDatabase authorizationStore) {
        final AuthorizationDao authorizationDao = authorizationStore.authorizationDao();

        Authorization authorization = authorizationDao.getAuthorization(context, trackerId);
        if (authorization == null) {
            Log.i("CAS-Tracker", "Authorization not found, trackerId : " + trackerId);
            authorization = new Authorization();
            authorization.setValid(false);
            authorization.setUserTrackerId(trackerId);
            authorizationDao.insertAuthorization(context, authorization);
            Log.i("CAS-Tracker", "Authorization created successfully for trackerId : " + trackerId + ", isValid : " + false);
            ContextEventBus.getInstance().publish(QueueNames.fetchTrackerAuthorizationQueue, trackerId);
        } else {
            // an authorization that is still invalid asks for authorization again
            if (!authorization.isValid()) {
                ContextEventBus.getInstance().publish(QueueNames.fetchTrackerAuthorizationQueue, trackerId);
            }
        }
        return authorization;
    }

}
