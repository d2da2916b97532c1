/*
 * Base class for one analytics backend. Each instance keeps a map of which form-factor events it
 * has already sent, and sendFormFactorEvent reads and updates that map, so a repeated call with
 * the same device type sends nothing new. initialize sets the static usage-stats flag, starts
 * Fabric with Crashlytics when stats are on, and then fills the map, which must be filled before
 * sendFormFactorEvent runs. sendDexEvents turns desktop-mode broadcasts into sendFormFactorEvent
 * calls.
 */
package com.pelvaro.client.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Platform;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HandleAnalyticsEvents {

    public final static String TAG = "AnalyticsBaseClass";
    public final static int MAX_EVENT_LIMIT = 1000;

    // mUsageStatsEnabled reflects the user's usage stats setting.
    private static AtomicBoolean mUsageStatsEnabled = new AtomicBoolean(true);

    /**
     * Public and mutable, one HashMap per handler. Values only go from false to true, unless
     * initEventMap runs again and resets them all.
     */
    public Map <String, Boolean> eventmap = new HashMap<>();

    /*
        Every child class should implement these 3 methods.
     */
    public abstract void onFabricInitializationSuccess();
    /**
     * Invoked by the Fabric callback that initialize builds.
     */
    public abstract void onFabricInitializationFailure(Exception e);
    /**
     * Receives whole two-element arrays from AnalyticsConstants; sendFormFactorEvent always passes
     * DEVICE_EVENT and DEVICE_CATEGORY as name and category.
     */
    public abstract void send_event(@NonNull String[] m_name, @NonNull String[] m_category, @NonNull String[] m_attribute);

    /**
     * The flag set here is static, so it applies to every handler, not only this one.
     */
    public void initialize(@NonNull Context context, @NonNull boolean usageStats) {
        setIsUsageStatsEnabled(usageStats);

        if (usageStats) {
            // Initialize Fabric with Crashlytics.
            Fabric.with(new Fabric.Builder(context)
                    .kits(new Crashlytics())
                    .debuggable(true)
                    .initializationCallback(new InitializationCallback<Fabric>() {
                        @Override
                        public void success(Fabric fabric) {
                            onFabricInitializationSuccess();
                        }

                        @Override
                        public void failure(Exception e) {
                            onFabricInitializationFailure(e);
                        }
                    })
                    .build());
        }

        // Runs in both branches, after Fabric.with returns, without depending on its callbacks, so
        // sendFormFactorEvent works even with usage stats off.
        initEventMap();
    }

    /**
     * Resets all eleven keys to false, so calling it again restarts the once-per-session tracking.
     */
    void initEventMap()
    {
        eventmap.put(AnalyticsConstants.phone_event, false);
        eventmap.put(AnalyticsConstants.tablet_event, false);
        eventmap.put(AnalyticsConstants.dex_event, false);
        eventmap.put(AnalyticsConstants.phone_dex_event, false);
        eventmap.put(AnalyticsConstants.tablet_dex_event, false);
        eventmap.put(AnalyticsConstants.chromebook_event, false);
        eventmap.put(AnalyticsConstants.secondScreen_event, false);
        eventmap.put(AnalyticsConstants.phone_secondScreen_event, false);
        eventmap.put(AnalyticsConstants.tablet_secondScreen_event, false);
        eventmap.put(AnalyticsConstants.STB_event, false);
        eventmap.put(AnalyticsConstants.dex_secondScreen_event, false);
    }

    Map<String, Boolean> getEventmap() {
        return eventmap;
    }

    /**
     * Checks run in a fixed order and the first hit wins: Chromebook, STB, DEX mode, tablet, then
     * phone as the fallback. A tablet in DEX mode therefore yields DEVICE_DEX.
     */
    public static String[] checkFormFactor(@NonNull Context context) {
        String[] devicej;

        if(Platform.isChromebook(context)){
            Log.i(TAG, "Device type: CHROMEBOOK");
            devicej = AnalyticsConstants.DEVICE_CHROMEBOOK;
        }
        else if(Platform.isSTB(context)) {
            Log.i(TAG, "Device type: STB");
            devicej = AnalyticsConstants.DEVICE_STB;
        }
        else if(Platform.isDexModeEnabled(context.getResources().getConfiguration())){
            Log.i(TAG, "Device type: DEX");
            devicej = AnalyticsConstants.DEVICE_DEX;
        }
        else if(Platform.isTabletDevice(context)){
            Log.i(TAG, "Device type: TABLET");
            devicej = AnalyticsConstants.DEVICE_TABLET;
        }
        else{
            Log.i(TAG, "Device type: PHONE");
            devicej = AnalyticsConstants.DEVICE_PHONE;
        }
        return devicej;
    }

    // Sends each form-factor event at most once, combined with the second screen / dex state seen so far
    public void sendFormFactorEvent(@NonNull String[] deviceType) {

        // Phone sends only while neither phone_event nor dex_event is set, so after any DEX event
        // phone calls are ignored. Trace SECOND_SCREEN then PHONE: the first call sends only
        // SECOND_SCREEN, and the second sends PHONE_SECOND_SCREEN and then PHONE.
        if(Arrays.equals(AnalyticsConstants.DEVICE_PHONE, deviceType)){
            if (eventmap.get(AnalyticsConstants.phone_event) != true && // to avoid firing "phone" event, for every call in a session
                    eventmap.get(AnalyticsConstants.dex_event) != true) {

                if (eventmap.get(AnalyticsConstants.secondScreen_event) == true) {
                    send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_PHONE_SECOND_SCREEN);
                    eventmap.put(AnalyticsConstants.phone_secondScreen_event, true);
                }

                send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_PHONE);
                eventmap.put(AnalyticsConstants.phone_event, true);
            }
        }
        else if(Arrays.equals(AnalyticsConstants.DEVICE_TABLET, deviceType)){
            // Mirrors the phone branch, using the tablet key and attributes.
            if (eventmap.get(AnalyticsConstants.tablet_event) != true && // to avoid firing "tablet" event, for every call in a session
                    eventmap.get(AnalyticsConstants.dex_event) != true) {

                if (eventmap.get(AnalyticsConstants.secondScreen_event) == true) {
                    send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_TABLET_SECOND_SCREEN);
                    eventmap.put(AnalyticsConstants.tablet_secondScreen_event, true);
                }

                send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_TABLET);
                eventmap.put(AnalyticsConstants.tablet_event, true);
            }
        }
        else if(Arrays.equals(AnalyticsConstants.DEVICE_DEX, deviceType)){

            // Once dex_event is set nothing here fires again. Trace PHONE then DEX: the first call
            // sends PHONE; the second finds phone_event set and no second screen, so it sends
            // PHONE_DEX and then DEX. phone_event is checked first, so with both set only
            // PHONE_DEX goes out.
            if (eventmap.get(AnalyticsConstants.dex_event) != true) { // to avoid firing "Desktop" event, for every call in a session

                if (eventmap.get(AnalyticsConstants.phone_event) == true) {
                    if (eventmap.get(AnalyticsConstants.secondScreen_event) != true) {
                        send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_PHONE_DEX);
                        eventmap.put(AnalyticsConstants.phone_dex_event, true);
                    }
                } else if (eventmap.get(AnalyticsConstants.tablet_event) == true) {
                    if (eventmap.get(AnalyticsConstants.secondScreen_event) != true) {
                        send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_TABLET_DEX);
                        eventmap.put(AnalyticsConstants.tablet_dex_event, true);
                    }
                }

                // With a second screen already seen, PHONE_DEX and TABLET_DEX are skipped above
                // and DEX_SECOND_SCREEN is sent instead.
                if (eventmap.get(AnalyticsConstants.secondScreen_event) == true) {
                    send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_DEX_SECOND_SCREEN);
                    eventmap.put(AnalyticsConstants.dex_secondScreen_event, true);
                }

                send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_DEX);
                eventmap.put(AnalyticsConstants.dex_event, true);
            }
        }
        else if(Arrays.equals(AnalyticsConstants.DEVICE_CHROMEBOOK, deviceType)) {

            // Chromebook and STB each send their single attribute once and ignore all other flags.
            if(eventmap.get(AnalyticsConstants.chromebook_event) != true) {
                send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_CHROMEBOOK);
                eventmap.put(AnalyticsConstants.chromebook_event, true);
            }
        }
        else if(Arrays.equals(AnalyticsConstants.DEVICE_SECOND_SCREEN, deviceType)) {

            // Trace DEX then SECOND_SCREEN: the second call sends DEX_SECOND_SCREEN, then DEX a
            // second time, then SECOND_SCREEN. dex_event is already true and is not touched. With
            // no phone or tablet seen, the phone and tablet pairings are skipped.
            if (eventmap.get(AnalyticsConstants.secondScreen_event) != true) {

                if (eventmap.get(AnalyticsConstants.phone_event) == true) {
                    send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_PHONE_SECOND_SCREEN);
                    eventmap.put(AnalyticsConstants.phone_secondScreen_event, true);
                } else if (eventmap.get(AnalyticsConstants.tablet_event) == true) {
                    send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_TABLET_SECOND_SCREEN);
                    eventmap.put(AnalyticsConstants.tablet_secondScreen_event, true);
                }

                if(eventmap.get(AnalyticsConstants.dex_event) == true){
                    send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_DEX_SECOND_SCREEN);
                    eventmap.put(AnalyticsConstants.dex_secondScreen_event, true);

                    send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_DEX);
                 }

                send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_SECOND_SCREEN);
                eventmap.put(AnalyticsConstants.secondScreen_event, true);
            }
        }
        else if(Arrays.equals(AnalyticsConstants.DEVICE_STB, deviceType)){

            // A deviceType equal to none of the six branch arrays, such as a combined type, sends
            // nothing and leaves the map unchanged.
            if(eventmap.get(AnalyticsConstants.STB_event) != true) {
                send_event(AnalyticsConstants.DEVICE_EVENT, AnalyticsConstants.DEVICE_CATEGORY, AnalyticsConstants.DEVICE_STB);
                eventmap.put(AnalyticsConstants.STB_event, true);
            }
        }

    }

    // listens for the knox desktop mode enter/exit broadcasts
    // and generates the dex or tablet/phone form-factor events accordingly
    public void sendDexEvents(@NonNull Context mcontext) {

        // Each call builds a new receiver and passes it to Platform.registerDEXBroadcast. Exit
        // maps to TABLET or PHONE by isTabletDevice, and because dex_event stays true once set, an
        // exit only produces an event if no DEX event has been sent yet.
        Platform.registerDEXBroadcast( mcontext, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // A null or different action matches neither string, so the intent is ignored.
                if ("android.app.action.ENTER_KNOX_DESKTOP_MODE".equals(action)) {
                    // generate dex enter event
                    sendFormFactorEvent(AnalyticsConstants.DEVICE_DEX);
                }
                else if ("android.app.action.EXIT_KNOX_DESKTOP_MODE".equals(action)) {
                    sendFormFactorEvent(Platform.isTabletDevice(context) ? AnalyticsConstants.DEVICE_TABLET : AnalyticsConstants.DEVICE_PHONE);
                }
            }
        });
    }

    /**
     * Inner class that bundles one event's three arrays. The copy constructor copies references,
     * so both objects share the same arrays.
     */
    class EventQueue {

        String[] m_name;
        String[] m_category;
        String[] m_attribute;

        String[] getM_attribute() {
            return m_attribute;
        }

        String[] getM_category() {
            return m_category;
        }

        public String[] getM_name() {
            return m_name;
        }

        EventQueue(@NonNull String[] name, @NonNull String[] category, @NonNull String[] attribute) {
            m_name = name;
            m_category = category;
            m_attribute = attribute;
        }
        EventQueue(EventQueue obj) {
            m_name = obj.getM_name();
            m_category = obj.getM_category();
            m_attribute = obj.getM_attribute();
        }
    }

    /**
     * Static, so every handler shares this flag. It starts true until initialize or a caller
     * changes it.
     */
    static public void setIsUsageStatsEnabled(@NonNull boolean enable) {
        mUsageStatsEnabled.set(enable);
    }

    static public boolean getIsUsageStatsEnabled() {
        return mUsageStatsEnabled.get();
    }
}
