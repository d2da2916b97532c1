/*
 * Sends analytics events through the AnalyticsTracker singleton. Metadata events go through
 * sendEventInternal, which drops null or empty names and suppresses repeats of events flagged
 * send-once-per-session. It also adds the session id unless the payload already has one. The other
 * methods build small parameter maps or keyboard attribute objects from profile settings and pass
 * them to trackEvent or to that path. The session id and the list of recorded names are static
 * state shared by all callers.
 */
package com.pelvaro.hdx.client.util;

import android.content.Context;

import app.analytics.AnalyticsTracker;

import com.pelvaro.common.uihdx.analytics.tap.TAPEventType;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TapAnalytics {
    /**
     * Every name that passes the duplicate check is appended. resetSessionId leaves this list
     * unchanged, so once-per-session suppression carries across session id resets.
     */
    static List recentEvents = new ArrayList();
    private static String sessionId = UUID.randomUUID().toString();

    /**
     * Records the event and returns true if it is sent only once per session and was already sent.
     */
    public static boolean isDuplicateEvent(String eventName) {
        // Names with no matching TapEventName are never treated as duplicates but are still
        // recorded.
        TapEventName event = TapEventName.Companion.findByEventName(eventName);
        if (event != null && event.getSendOncePerSession()) {
            if (recentEvents.contains(eventName)) {
                return true;
            }
        }
        recentEvents.add(eventName);
        return false;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String resetSessionId() {
        // Replaces the id added to every later event that has no sessionId of its own.
        sessionId = UUID.randomUUID().toString().toLowerCase();
        return sessionId;
    }

    public static void sendExtendButtonClick() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Button_Name", "Extend");
        AnalyticsTracker.getInstance().trackEvent("Click_Toolbar_Button", params);
    }

    private static void sendEventInternal(String eventName, JSONObject object) {
        // Null or empty names are dropped without any log.
        if(eventName != null && !eventName.isEmpty()) {
            if(!isDuplicateEvent(eventName)) {
                try {
                    // A sessionId already in the payload is kept as it is.
                    if (!object.has("sessionId")) {
                        object.put("sessionId", sessionId);
                    }
                } catch (JSONException e) {}
                AnalyticsTracker.getInstance().sendEvent(TAPEventType.Metadata, eventName, object);
            }
        }
    }

    public static void sendNamedEvent(TapEventName tapEvent) {
        sendEventInternal(tapEvent.getEventName(), new JSONObject());
    }

    public static void sendEventWithValue(TapEventName tapEvent, String key, String value) {
        try {
            JSONObject object = new JSONObject();
            // Any JSONException from put skips the event entirely.
            object.put(key, value);
            sendEventWithObject(tapEvent, object);
        } catch (JSONException e) {}
    }

    public static void sendEventWithMap(TapEventName tapEvent, Map map) {

            // The map's entries are converted into a JSONObject before sending.
            JSONObject object = new JSONObject(map);
            sendEventInternal(tapEvent.getEventName(), object);

    }

    public static void sendEventWithObject(TapEventName tapEvent, JSONObject object) {
        sendEventInternal(tapEvent.getEventName(), object);
    }

    /**
     * Send information of the client keyboard and add the client and mapped layouts if available
     */
    public static void sendKeyboardInfoEvent(Profile session, String clientKeyboardLayoutInfo, String mappedKeyboardLayout) {
        try {
            // A stored input mode of 0 is reported as Unicode, and any other value as Scancode.
            String inputMode = Profile.ProfileValues.getInt(session, ICAProfile.inputModeKey, 10, 0) == 0 ? "Unicode" : "Scancode";
            String syncMode = !Profile.ProfileValues.getBoolean(session, ICAProfile.keyboardSyncKey, false) ? "No" : "Dynamic";
            String extendedKeyboard = !Profile.ProfileValues.getBoolean(session, ICAProfile.isExtendedKeyboardEnabledKey, false) ? "Disabled" : "Enabled";

            JSONObject keyboardMapping = new JSONObject();
            keyboardMapping.put(Attributes.INPUT_MODE, inputMode);
            keyboardMapping.put(Attributes.SYNC_MODE, syncMode);
            keyboardMapping.put(Attributes.EXTENDED_KEYBOARD, extendedKeyboard);

            // A null clientKeyboardLayoutInfo throws here, is caught and logged below, and no
            // event is sent.
            if (!clientKeyboardLayoutInfo.isEmpty()) {
                keyboardMapping.put(Attributes.CLIENT_KEYBOARD_LAYOUT, clientKeyboardLayoutInfo);
            }
            // The mapped layout is added only when keyboard sync is on, which matches the syncMode
            // value Dynamic.
            if (Profile.ProfileValues.getBoolean(session, ICAProfile.keyboardSyncKey, false)) {
                keyboardMapping.put(Attributes.MAPPED_KEYBOARD_LAYOUT, mappedKeyboardLayout);
            }
            // Uses the same event name as sendKeyboardImeEvent, so if that event is
            // send-once-per-session, only the first of the two calls goes out.
            sendEventWithObject(TapEventName.SESSION_KEYBOARDIME, keyboardMapping);
        } catch (Exception e) {
            LogFacade.logError("ReceiverViewActivity", "sendKeyboardRelatedInformationEvent error:" + e.getMessage());
        }
    }

    /**
     * Send information of the keyboard used in session
     */
    public static void sendKeyboardImeEvent(Profile session, String clientKeyboardLayoutId, String mappedKeyboardLayout) {
        try {
            boolean shouldSendEvent = false;
            JSONObject keyboardLayout = new JSONObject();
            boolean isKeyboardSyncEnabled = Profile.ProfileValues.getBoolean(session, ICAProfile.keyboardSyncKey, false);

            if (!clientKeyboardLayoutId.isEmpty()) {
                keyboardLayout.put(Attributes.CLIENT_KEYBOARD_LAYOUT, clientKeyboardLayoutId);
                shouldSendEvent = true;
            }
            if (isKeyboardSyncEnabled) {
                keyboardLayout.put(Attributes.MAPPED_KEYBOARD_LAYOUT, mappedKeyboardLayout);
                shouldSendEvent = true;
            }
            // Sends only if at least one layout attribute was added. For example, an empty client
            // id with sync off sends nothing.
            if (shouldSendEvent) {
                sendEventWithObject(TapEventName.SESSION_KEYBOARDIME, keyboardLayout);
            }
        } catch (Exception e) {}
    }

    public static void sendSessionType(String sessionType) {
        // Other session types are neither recorded nor tracked, and a null type throws
        // NullPointerException.
        if (sessionType.equals("APPLICATION")) {
            SessionInfo2.getInstance().setSessionType(SessionType.App);
            AnalyticsTracker.getInstance().trackEvent("Session_Information", "Session_Type", "APPLICATION");
        }
        else if (sessionType.equals("DESKTOP")) {
            SessionInfo2.getInstance().setSessionType(SessionType.Desktop);
            AnalyticsTracker.getInstance().trackEvent("Session_Information", "Session_Type", "DESKTOP");
        }
    }

    public static void hideSeparatedSessionWindow() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Value", "Hide_Separated_Session_Window");
        AnalyticsTracker.getInstance().trackEvent("Separate_session_from_wsui", params);
    }

    public static void openSeparatedSessionWindow() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Value", "Open_Separated_Session_Window");
        AnalyticsTracker.getInstance().trackEvent("Separate_session_from_wsui", params);
    }

    public static void sendDexSessionLaunch(Context context) {
        HashMap<String, String> params = new HashMap<>();
        // Dual mode is checked first, so it wins when both conditions hold. When neither holds,
        // nothing is tracked.
        if (DeviceEdgeCase.isOnDeXScreenAndInDualMode(context)) {
            params.put("Value", "Samsung_Dex_Dual_Mode");
        }
        else if (PlatformUtils.isSemDesktopMode(context.getResources().getConfiguration())) {
            params.put("Value", "Samsung_Dex_Normal_Mode");
        }
        if (params.size() > 0) {
            AnalyticsTracker.getInstance().trackEvent("Samsung_Dex_Session_Launch", params);
        }
    }

    public static void sendZebraSessionLaunch(Context context) {
        HashMap<String, String> params = new HashMap<>();
        // The workstation check takes precedence over the general device check.
        if (DeviceEdgeCase.isZebraWorkstation(context)) {
            params.put("Value", "Zebra_Workstation");
        }
        else if (DeviceEdgeCase.isZebraDevice()) {
            params.put("Value", "Zebra_Device");
        }

        if (params.size() > 0) {
            AnalyticsTracker.getInstance().trackEvent("Zebra_Session_Launch", params);
        }
    }

    public static void sendLaunchSessionMultiWindow() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Value", "SessionSharingMultiWindow_LaunchSession");
        AnalyticsTracker.getInstance().trackEvent("SessionSharingMultiWindow", params);
    }

    public static void sendOpenTwiWindow() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Value", "SessionSharingMultiWindow_OpenTwiWindow");
        AnalyticsTracker.getInstance().trackEvent("SessionSharingMultiWindow", params);
    }

    public static void sendToolbarButtonClick(String btnId) {
        AnalyticsTracker.getInstance().trackEvent("Click_Toolbar_Button", btnId);
    }

    /**
     * Keys used in the keyboard event payloads.
     */
    public static class Attributes {
        public static final String MAPPED_KEYBOARD_LAYOUT = "mappedKeyboardLayout";
        public static final String CLIENT_KEYBOARD_LAYOUT = "clientKeyboardLayout";
        public static final String INPUT_MODE = "inputMode";
        public static final String SYNC_MODE = "syncMode";
        public static final String EXTENDED_KEYBOARD = "extendedKeyboard";
    }
}
