package com.pelvaro.sdk.config.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

/** Access to the app's configuration: the MAM policies, kept in secure storage. */
public class ConfigAPI {

    /** The secure storage name of the policies. */
    public static final String KEY_POLICIES = "Policies";

    /** The secure storage name of the app state; AnalyticsHelper reads it with the same flags. */
    private static final String KEY_APP_STATE = "AppState";

    private static ConfigAPI instance;

    private ConfigAPI() {
    }

    public static synchronized ConfigAPI getInstance() {
        if (instance == null) {
            instance = new ConfigAPI();
        }
        return instance;
    }

    /** The stored policies, or null when none were stored yet. */
    public Policies getPolicies(Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, Policies.CREATOR, KEY_POLICIES, 0);
    }

    public boolean putPolicies(Context context, Policies policies) {
        return SecureStorageAPI.getInstance().putJsonObject(context, KEY_POLICIES, policies, 0);
    }

    /** The stored app state, or null when none was stored yet. */
    public AppState getAppState(Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, AppState.CREATOR, KEY_APP_STATE, 2);
    }

    public boolean putAppState(Context context, AppState appState) {
        return SecureStorageAPI.getInstance().putJsonObject(context, KEY_APP_STATE, appState, 2);
    }
}
