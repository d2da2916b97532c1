package com.pelvaro.sdk.core.event;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Core SDK Event class
 */
public class EventManager {
    private static final Logger logger = Logger.getLogger("EventManager");

    /**
     * Pairs a listener with an optional filter: entries given an authority and path carry a
     * UriMatcher that accepts only that URI, while entries built without one receive every
     * dispatched event.
     */
    private static class ListenerEntry {
        String authority;
        String path;
        UriMatcher matcher;
        CoreSdk.SdkEventListener listener;

        public ListenerEntry(String authority, String path, CoreSdk.SdkEventListener listener) {
            this.authority = authority;
            this.path = path;
            this.matcher = new UriMatcher(UriMatcher.NO_MATCH);
            this.listener = listener;
            this.matcher.addURI(authority, path, 0);
        }

        public ListenerEntry(CoreSdk.SdkEventListener listener) {
            this.listener = listener;
        }
    }

    /**
     * One unit of work for the worker, also used as the long-lived store: bundles maps names to
     * their new state, with a null value meaning the name was cleared, and listeners holds entries
     * awaiting commit.
     */
    private static class EventBatch {
        public EventBatch() {
        }

        public Map bundles = new HashMap();
        public List listeners = new ArrayList();
    }

    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    private final EventBatch store = new EventBatch();

    /**
     * Removes every entry for this listener instance, compared by identity, whatever its filter; a
     * registration still waiting in the queue is not in the store yet, so it is not found here.
     */
    public synchronized boolean removeListener(CoreSdk.SdkEventListener listener) {
        boolean found = false;
        Iterator it = store.listeners.listIterator();
        while (it.hasNext()) {
            ListenerEntry e = (ListenerEntry)it.next();
            if (e.listener == listener) {
                found = true;
                it.remove();
            }
        }
        return found;
    }

    public synchronized boolean removeListener(String authority, String path, CoreSdk.SdkEventListener listener) {
        boolean found = false;
        Iterator it = store.listeners.listIterator();
        while (it.hasNext()) {
            ListenerEntry e = (ListenerEntry)it.next();
            if (e.listener == listener && Objects.equals(authority, e.authority) && Objects.equals(path, e.path)) {
                found = true;
                it.remove();
            }
        }
        return found;
    }

    /**
     * Replaces each named state with a copy of the batch's bundle; a null value stays as a key
     * mapped to null, so the next bundle posted for that name is reported as /initial/ rather than
     * as changes.
     */
    private void updateStore(EventBatch batch) {
        for (Object o : batch.bundles.entrySet()) {
            Map.Entry entry = (Map.Entry)o;
            logger.debug1("Updating event data for " + (String)entry.getKey());
            store.bundles.remove((String)entry.getKey());
            if (entry.getValue() != null)
                store.bundles.put((String)entry.getKey(), new Bundle((Bundle)entry.getValue()));
            else
                store.bundles.put((String)entry.getKey(), null);
        }
    }

    /**
     * Returns true once the registration is queued; the listener takes effect only when the worker
     * commits it, after first sending it an /initial/ event for every stored name.
     */
    public boolean addListener(CoreSdk.SdkEventListener listener) {
        synchronized (this) {
            if (listener == null)
                return false;
            EventBatch batch = new EventBatch();
            boolean ok = batch.listeners.add(new ListenerEntry(listener));
            if (ok)
                this.scheduleUpdate(batch);
            else
                logger.critical("Failed to add listener to list");
            return ok;
        }
    }

    public boolean addListener(String authority, String path, CoreSdk.SdkEventListener listener) {
        synchronized (this) {
            if (listener == null || authority == null)
                return false;
            EventBatch batch = new EventBatch();
            boolean ok = batch.listeners.add(new ListenerEntry(authority, path, listener));
            if (ok)
                scheduleUpdate(batch);
            else
                logger.critical("Failed to add listener to list");
            return ok;
        }
    }

    /**
     * Called on the worker only after the new listeners have been sent the current store.
     */
    private synchronized void commit(List listeners) {
        store.listeners.addAll(listeners);
    }

    /**
     * Only String, Integer, Long and Bundle values are written, so a value of any other type
     * leaves the key out of the event payload.
     */
    private static void putValue(Bundle bundle, String key, Object value) {
        if (value instanceof String) {
            String v = (String)value;
            bundle.putString(key, v);
        } else if (value instanceof Integer) {
            int v = (Integer)value;
            bundle.putInt(key, v);
        } else if (value instanceof Long) {
            long v = (Long)value;
            bundle.putLong(key, v);
        } else if (value instanceof Bundle)
            bundle.putBundle(key, (Bundle)value);
    }


    private class NotifyTask implements Runnable {
        public NotifyTask(EventBatch batch) {
            this.batch = batch;
        }

        /**
         * Current listeners are diffed against the store before it is updated, so they see
         * old-to-new changes; new listeners are then sent the updated store against an empty map,
         * which turns every stored name into /initial/, and they are committed last so this
         * batch's changes never reach them twice.
         */
        private void runUpdate() {
            // A copy taken under the lock, so removeListener calls from other threads don't
            // disturb iteration during dispatch.
            List listeners = snapshotListeners();
            notifyChanges(listeners, store.bundles, batch.bundles);
            updateStore(batch);
            if (!batch.listeners.isEmpty()) {
                notifyChanges(batch.listeners, new HashMap(), store.bundles);
                commit(batch.listeners);
            }
        }

        public void run() {
            runUpdate();
        }

        EventBatch batch;
    }

    private void scheduleUpdate(EventBatch batch) {
        executor.submit(new NotifyTask(batch));
    }

    /*
     * Return a list of all current listeners
     */
    private synchronized List snapshotListeners() {
        return new ArrayList(store.listeners);
    }


    /*
     * Queue an event for the given name and notify listeners of the changes
     */
    public void notifyEvent(String name, Bundle data) {
        if (name == null) {
            logger.error("Attempt to notify events with null authority or bundle");
            return;
        }
        // The copy fixes the data at call time, so later edits by the caller don't alter the
        // queued state; a null posts a clearing, which current listeners see as /deleted/ when the
        // name had a stored bundle.
        EventBatch batch = new EventBatch();
        if (data != null) {
            batch.bundles.put(name, new Bundle(data));
        } else {
            batch.bundles.put(name, null);
        }
        scheduleUpdate(batch);
    }

    public void notifyEvent(String name, String event) {
        Bundle data = null;
        if (event != null) {
            data = new Bundle();
            data.putString("event", event);
        }
        notifyEvent(name, data);
    }

    /**
     * Each item becomes a key with the value "true", so a later list lacking an item is reported
     * as /removed/ for that item and a new item as /added/.
     */
    public void notifyEvent(String name, List events) {
        Bundle data = null;
        if (events != null) {
            data = new Bundle();
            Iterator it = ((List)events).iterator();
            while (it.hasNext()) {
                String event = (String)it.next();
                data.putString(event, Boolean.toString(true));
            }
        }
        notifyEvent(name, data);
    }

    public void notifyEvent(String name, Map data) {
        Bundle bundle = null;
        if (data != null) {
            bundle = new Bundle();
            for (Object o : data.entrySet()) {
                Map.Entry entry = (Map.Entry)o;
                bundle.putString((String)entry.getKey(), (String)entry.getValue());
            }
        }
        notifyEvent(name, bundle);
    }

    /*
     * Compare old and new bundles and generate events for each change
     */
    private void notifyChanges(List listeners, Map oldSet, Map newSet) {
        // Only names in the new set are examined; names the batch doesn't mention produce no
        // events.
        Iterator it = newSet.entrySet().iterator();
        Bundle newBundle, oldBundle;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String entryName = (String)entry.getKey();
            oldBundle = (Bundle)oldSet.get(entry.getKey());
            newBundle = (Bundle)entry.getValue();
            notifyDiff(listeners, entryName, oldBundle, newBundle);
        }

    }

    /**
     * A missing stored bundle gives /initial/ with the whole new bundle, a null new bundle gives
     * /deleted/ with the whole old one, and otherwise keys are compared: old {a=1, b=2} to new
     * {b=3, c=4} dispatches /removed/a, /changed/b, then /added/c, all under authority name.
     */
    private void notifyDiff(List listeners, String name, Bundle oldBundle, Bundle newBundle) {
        String path;
        // Checked first, so a name with no stored bundle that is posted as null still goes out as
        // /initial/ with a null newValue.
        if (oldBundle == null) {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putBundle("newValue", newBundle);
            path = "/initial/" + name;
            dispatchEvent(listeners, name, path, bundle);
        } else if (newBundle == null) {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putBundle("oldValue", oldBundle);
            path = "/deleted/" + name;
            dispatchEvent(listeners, name, path, bundle);
        } else {
            /*
             * Find any attributes that have changed
             */
            Iterator it = oldBundle.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                if (!newBundle.containsKey(key)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", key);
                    putValue(bundle, "oldValue", oldBundle.get(key));
                    path = "/removed/" + key;
                    dispatchEvent(listeners, name, path, bundle);
                } else {
                    Object oldVal = oldBundle.get(key);
                    Object newVal = newBundle.get(key);
                    if (!Objects.equals(oldVal, newVal)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", key);
                        putValue(bundle, "oldValue", oldBundle.get(key));
                        putValue(bundle, "newValue", newBundle.get(key));
                        path = "/changed/" + key;
                        dispatchEvent(listeners, name, path, bundle);
                    }
                }
            }
            /*
             * Find any attributes that have been added
             */
            it = newBundle.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (!oldBundle.containsKey(key)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", key);
                    putValue(bundle, "newValue", newBundle.get(key));
                    path = "/added/" + key;
                    dispatchEvent(listeners, name, path, bundle);
                }
            }
        }
    }

    /*
     * Dispatch to any registered listeners
     */
    private void dispatchToListeners(List listeners, Uri uri, Bundle data) {
        // A throwing callback is logged and delivery continues to the remaining listeners; match
        // code 0 is the one registered in ListenerEntry.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ListenerEntry e = (ListenerEntry)it.next();
            boolean forMe = true;
            if (e.matcher != null)
                forMe = (e.matcher.match(uri) == 0);
            if (forMe) {
                try {
                    e.listener.onEvent(uri, data);
                } catch (Exception ex) {
                    logger.error("Event Callback threw Exception", ex);
                }
            }
        }
    }

    private void dispatchEvent(List listeners, String authority, String path, Bundle bundle) {
        Uri uri = new Uri.Builder().scheme("event").authority(authority).path(path).build();
        dispatchToListeners(listeners, uri, bundle);
    }


}
