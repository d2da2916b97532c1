/*
 * Process-wide facade that sends each analytics call to every registered HandleAnalyticsEvents
 * handler. initialize must run first: it stores the context and, only when usage stats are on,
 * registers the HandleFabricEvents and HandleFirebaseEvents handlers. With usage stats off the
 * list stays empty, and every other method returns without doing anything.
 */
package com.pelvaro.client.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsHelper {

    private Context m_context;
    private List<HandleAnalyticsEvents> analyticsObjList =  new ArrayList<>();
    private boolean m_usageStats = false;

    /**
     * Holder idiom: INSTANCE is built when getInstance first loads this class, and JVM class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();
    }

    public static AnalyticsHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The list is never cleared, so a second call with usageStats true appends both handlers
     * again, and later events reach every entry.
     */
    public void initialize(@NonNull Context context, @NonNull boolean usageStats) {
        m_context = context;
        m_usageStats = usageStats;

        // Fabric and Firebase are only registered when usage stats are enabled
        if(usageStats)
        {
            HandleFabricEvents handleFabricEvents = HandleFabricEvents.getInstance();
            handleFabricEvents.initFabricInstance(m_context, m_usageStats);
            analyticsObjList.add(handleFabricEvents);

            HandleFirebaseEvents handleFirebaseEvents = HandleFirebaseEvents.getInstance();
            handleFirebaseEvents.initFirebaseInstance(m_context, m_usageStats);
            analyticsObjList.add(handleFirebaseEvents);
        }
    }

    public void formFactorEvent(@Nullable String[] deviceType) {
        if(!analyticsObjList.isEmpty()) {
            for (HandleAnalyticsEvents obj : analyticsObjList) {
                // A null deviceType is resolved once, on the first handler, and that result is
                // reused for the rest because the parameter itself is reassigned.
                if (deviceType == null) {
                    deviceType = HandleAnalyticsEvents.checkFormFactor(m_context);
                }
                obj.sendFormFactorEvent(deviceType);
            }
        }
    }

    /**
     * Each handler registers its own desktop-mode receiver and updates only its own eventmap.
     */
    public void dexEvents() {
        if(!analyticsObjList.isEmpty()) {
            for (HandleAnalyticsEvents obj : analyticsObjList) {
                obj.sendDexEvents(m_context);
            }
        }
    }

    public void sendAnalyticsEvent(@NonNull String[] name, @NonNull String[] category, @NonNull String[] attribute) {
        if(!analyticsObjList.isEmpty()) {
            for (HandleAnalyticsEvents obj : analyticsObjList) {
                obj.send_event(name, category, attribute);
            }
        }
    }

}
