/*
 * Forwards analytics events to Answers custom events, using index 0 of each name, category and
 * value array, through a single shared instance. Until onFabricInitializationSuccess runs,
 * send_event parks events in a queue capped at 1000 entries under queueLocker. The success
 * callback then drains that queue on the main looper and sets the initialized flag, after which
 * each event goes straight to a main-looper post. After onFabricInitializationFailure, events that
 * arrive before initialization are dropped rather than queued. Nothing is sent or queued while the
 * inherited usage-stats setting is off.
 */
package com.pelvaro.client.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.LinkedList;
import java.util.Queue;

public class HandleFabricEvents extends HandleAnalyticsEvents{

    public static final String TAG = "HandleFabricEvents";
    /**
     * Static lock guarding m_eventQueueFabric and the setting of m_isFabricInitialized during the
     * flush.
     */
    private static final Object queueLocker = new Object();
    private static boolean m_isFabricInitialized = false;
    private static boolean m_fabricInitializationFailed = false;
    Queue<EventQueue> m_eventQueueFabric = new LinkedList<>();

    public static HandleFabricEvents getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void initFabricInstance(@NonNull Context context, @NonNull boolean isUsageStatsEnabled) {
        super.initialize(context, isUsageStatsEnabled);
    }

    @Override
    public void onFabricInitializationSuccess() {
        Log.i(TAG, "Fabric initialization successful!");
/**
 *  Flush the queued events on the main looper, then mark Fabric as initialized.
 */

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable sendUsageStatsEvent = new Runnable() {
            @Override
            public void run() {
                // Draining and setting the flag in one locked block keeps send_event from offering
                // into the queue while the flush is walking it.
                synchronized (queueLocker) {
                    while (m_eventQueueFabric.isEmpty() != true) {
                        EventQueue e = new EventQueue(m_eventQueueFabric.remove());
                        // Each queued event becomes one custom event with a single attribute,
                        // keyed by the category at index 0 and set to the attribute at index 0.
                        Answers.getInstance().logCustom(new CustomEvent(e.getM_name()[0]).putCustomAttribute(e.getM_category()[0], e.getM_attribute()[0]));
                        Log.i(TAG, "Logged Answers event : EVENT NAME - " + e.getM_name()[0] + "\nEVENT CATEGORY - " + e.getM_category()[0] + "\nEVENT ATTRIBUTE - " + e.getM_attribute()[0]);
                    }
                    m_isFabricInitialized = true;
                }
            }
        };
        handler.post(sendUsageStatsEvent);
    }

    @Override
    public void onFabricInitializationFailure(Exception e) {
        m_fabricInitializationFailed = true;
        Log.i(TAG, "Fabric initialization failed! Reason : \n" + e.toString());
    }

    @Override
    public void send_event(@NonNull final String[] name, @NonNull final String[] category, @NonNull final String[] value) {
        Log.i(TAG, "Fabric initialization : " + m_isFabricInitialized);
        if (this.getIsUsageStatsEnabled()) {
            if (m_isFabricInitialized) {
                /**
                 *  Log the event on the main looper.
                 */
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable sendUsageStatsEvent = new Runnable() {
                    @Override
                    public void run() {
                        Answers.getInstance().logCustom(new CustomEvent(name[0]).putCustomAttribute(category[0], value[0]));
                        Log.i(TAG, "Logged Answers event : EVENT NAME - " + name[0] + "\nEVENT CATEGORY - " + category[0] + "\nEVENT ATTRIBUTE - " + value[0]);
                    }
                };
                handler.post(sendUsageStatsEvent);
            } else {
                // After an initialization failure the event is neither sent nor queued.
                if (!m_fabricInitializationFailed) {
                    synchronized (queueLocker) {
                        // The check lets the queue reach 1000 entries: at size 999 the event is
                        // added, and at size 1000 the next one is only logged and lost.
                        if (m_eventQueueFabric.size() < 1000) {
                            m_eventQueueFabric.offer(new EventQueue(name, category, value));
                        } else {
                            Log.i(TAG, "Unable to add event to the queue: " + name[0] + "\nEVENT CATEGORY - " + category[0] + "\nEVENT ATTRIBUTE - " + value[0]);
                        }
                    }
                }
            }
        }
    }

    private static class SingletonHolder {
        private static final HandleFabricEvents INSTANCE = new HandleFabricEvents();
    }
}
