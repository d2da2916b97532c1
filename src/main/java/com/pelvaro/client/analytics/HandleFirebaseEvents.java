/*
 * Sends analytics events to Firebase Analytics through one shared instance, reading index 1 of
 * each name, category and value array. initFirebaseInstance stores the usage-stats setting through
 * the parent, obtains the FirebaseAnalytics instance, sets the initialized flag and posts a
 * main-looper task that drains queued events through send_event. Before that point, send_event
 * queues events under queueLocker, up to 1000 of them, and each event sent directly both sets a
 * user property and logs an event. With usage stats off, neither initialization nor sending
 * happens. The Fabric callbacks do nothing here.
 */
package com.pelvaro.client.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedList;
import java.util.Queue;

public class HandleFirebaseEvents extends HandleAnalyticsEvents  {

    public static final String TAG = "HandleFirebaseEvents";
    private static final Object queueLocker = new Object();
    /**
     * Static, so a value obtained by an earlier initFirebaseInstance call survives later calls.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static boolean m_isFirebaseInitialized = false;
    Queue<EventQueue> m_eventQueueFirebase = new LinkedList<>();

    public static HandleFirebaseEvents getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /*
     * Firebase analytics instance is initialized here
     */
    public void initFirebaseInstance(@NonNull final Context context, @NonNull boolean isUsageStatsEnabled) {
        super.initialize(context, isUsageStatsEnabled);
        Log.i(TAG, "Usage Stats Enabled : " + isUsageStatsEnabled);
        if (this.getIsUsageStatsEnabled()) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            } catch (Exception e) {
                // On an exception mFirebaseAnalytics keeps its previous value, so on a first call
                // it stays null, the flag stays false and events keep being queued.
                FirebaseApp.initializeApp(context);
            }
            if (mFirebaseAnalytics != null) {
                // The flag is set before the drain is posted, so the send_event calls inside the
                // drain take the direct path instead of queueing the events again.
                m_isFirebaseInitialized = true;
                // Send pending events when initialization is done
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable sendUsageStatsEvent = new Runnable() {
                    @Override
                    public void run() {
                        // Send pending events when initialization is done.
                        synchronized (queueLocker) {
                            while (m_eventQueueFirebase.isEmpty() != true) {
                                EventQueue e = new EventQueue(m_eventQueueFirebase.remove());
                                send_event(e.getM_name(), e.getM_category(), e.getM_attribute());
                                Log.i(TAG, "Logged Firebase event : EVENT NAME - " + e.getM_name() + "\nEVENT CATEGORY - " + e.getM_category() + "\nEVENT ATTRIBUTE - " + e.getM_attribute());
                            }
                        }
                    }
                };
                handler.post(sendUsageStatsEvent);
            }
        }
    }

    @Override
    public void onFabricInitializationSuccess() {}

    @Override
    public void onFabricInitializationFailure(Exception e) {}

    /*
    * Implementation for send_event() is done in this function
    * which is inherited from the parent class
    */
    @Override
    public void send_event(@NonNull final String[] name, @NonNull final String[] category, @NonNull final String[] value) {
        if (this.getIsUsageStatsEnabled()) {
            if (m_isFirebaseInitialized) {
                // The same value at index 1 is used both as the user property named by name[1] and
                // as the bundle entry keyed by category[1].
                mFirebaseAnalytics.setUserProperty(name[1], value[1]);
                Bundle bundle = new Bundle();
                bundle.putString(category[1], value[1]);
                mFirebaseAnalytics.logEvent(name[1], bundle);
                Log.i(TAG, "Logged Firebase event : EVENT NAME - " + name[1] + "\nEVENT CATEGORY - " + category[1] + "\nEVENT ATTRIBUTE - " + value[1]);
            } else {
                synchronized (queueLocker) {
                    // Add pending event to the queue while Firebase is not initialized.
                    if (m_eventQueueFirebase.size() < 1000) {
                        m_eventQueueFirebase.offer(new EventQueue(name, category, value));
                    } else {
                        Log.i(TAG, "Unable to add event to the queue: " + name[1] + "\nEVENT CATEGORY - " + category[1] + "\nEVENT ATTRIBUTE - " + value[1]);
                    }
                }
            }
        }
    }

    private static class SingletonHolder {
        private static final HandleFirebaseEvents INSTANCE = new HandleFirebaseEvents();
    }
}
