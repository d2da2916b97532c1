/*
 * Public entry point for SDK analytics, layered over AnalyticsAPI. setInstance registers the
 * context and provider, then builds a Bundle of version strings from four SDK modules and sends it
 * as the common parameters. logEvent adds per-event data before forwarding: the MAM agent, plus
 * app and tunnel state read from secure storage when the app context is known. The other setters
 * forward directly.
 */
package com.pelvaro.sdk.analytics.api;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

/** The AnalyticsHelper class is responsible to launch of updates analytics parameters
 *
 * @hide
 */

public class AnalyticsHelper {
    public static final String EVENT_LAUNCH = "MamLaunch";
    public static final String EVENT_FTU = "MamFtu";
    public static final String EVENT_REFRESH = "MamRefresh";
    public static final String EVENT_STATE_CHANGE = "MamStateChange";
    public static final String CATEGORY_MAM = "MAM";

    private static Bundle addDynamicParams(Bundle params) {
        // A null argument gets a fresh Bundle; otherwise the caller's own Bundle is changed in
        // place and returned.
        Bundle mamParams = params != null ? params : new Bundle();
        mamParams.putString("MAMAgent", MamSdk.getAgent());
        Context context = MamSdk.getAppContext();
        // Without an app context, only the MAMAgent key is added and no storage read happens.
        if (context != null) {
            saveAppState(context, mamParams);
            saveTunnelState(context, mamParams);
        }
        return mamParams;
    }

    private static void initCommonParams() {
        Bundle params = new Bundle();
        params.putString("SDK_AppCore_Version", MamSdk.getVersionInfo());
        params.putString("SDK_Auth_Version", AuthSDK.getVersionInfo());
        params.putString("SDK_MAMServices_Version", MAMServices.getVersionInfo());
        params.putString("SDK_Core_Version", CoreSdk.getVersionInfo());
        AnalyticsAPI.setCommonParams(params);
    }

    /**
     * The provider is registered before the version bundle is sent through the same API.
     */
    public static void setInstance(Context context, AnalyticsProvider provider) {
        AnalyticsAPI.setInstance(context, provider);
        initCommonParams();
    }

    public static void logEvent(String category, String event, Bundle params) {
        AnalyticsAPI.logEvent(category, event, addDynamicParams(params));
    }

    public static void setClientId(String clientId) {
        AnalyticsAPI.setClientId(clientId);
    }

    public static void setCommonParams(Bundle commonParams) {
        AnalyticsAPI.setCommonParams(commonParams);
    }

    public static void setUserProperty(String property, String value) {
        AnalyticsAPI.setUserProperty(property, value);
    }

    private static void saveTunnelState(Context context, Bundle params) {
        SecureStorageAPI storage = SecureStorageAPI.getInstance();
        // When nothing is stored the result is null and no TunnelState key is written at all.
        TunnelState state = storage.getJsonObject(context, TunnelState.CREATOR, "TunnelState", 1);
        if (state != null) {
            // Checks run in order, so the first true one wins: a listening socket gives
            // Established even if the cookie has also expired, an expired cookie gives Expired,
            // then any failure reason text is used as is, and NotTunneled is the fallback.
            String tunnelState = "NotTunneled";
            if (state.isMitmSocketListening()) {
                tunnelState = "Established";
            } else if (state.isNsgCookieExpired()) {
                tunnelState = "Expired";
            } else if (state.getTunnelFailureReason() != null) {
                tunnelState = state.getTunnelFailureReason();
            }
            params.putString("TunnelState", tunnelState);
        }
    }

    private static void saveAppState(Context context, Bundle params) {
        SecureStorageAPI storage = SecureStorageAPI.getInstance();
        AppState state = storage.getJsonObject(context, AppState.CREATOR, "AppState", 2);
        if (state != null) {
            // Unlike the tunnel state, the AppState key is still put when the stored state has no
            // application state, with a null value.
            String appState = state.getApplicationState() != null ? state.getApplicationState().name() : null;
            params.putString("AppState", appState);
        }
    }
}
