/*
 * Holds the host's start arguments, filled through a fluent builder. It persists them as Gson JSON
 * in secure storage under one fixed key so that a later start can reload them.
 */
package com.pelvaro.sdk.appcore.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvaro.sdk.appcore.model.GatewayConfiguration;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

/**
 * The host's start arguments for MamSdk (CEM server, user, device token, gateway). Args that name a
 * CEM server are saved, so that later starts without args find them again.
 */
public class MamSdkArgs {
    private static final String KEY_MAM_SDK_ARGS = "MamSdkArgs";

    public String cemServerFQDN;
    public String userName;
    public String deviceToken;
    public String ldUserKey;
    public String ldStoreId;
    public GatewayConfiguration gatewayConfiguration;

    public static MamSdkArgsBuilder builder() {
        return new MamSdkArgsBuilder();
    }

    public static MamSdkArgs load(Context context) {
        String json = SecureStorageAPI.getInstance().getString(context, KEY_MAM_SDK_ARGS, 0);
        // Returns null when nothing is stored (missing or empty string); otherwise Gson fills the
        // public fields from the JSON.
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, MamSdkArgs.class);
    }

    public void save(Context context) {
        // Serializes every field, including ldUserKey, ldStoreId and gatewayConfiguration,
        // although the builder sets only three of them.
        SecureStorageAPI.getInstance().putString(context, KEY_MAM_SDK_ARGS, new Gson().toJson(this), 0);
    }

    public boolean isCEMConfigEmpty() {
        return TextUtils.isEmpty(cemServerFQDN);
    }

    @Override
    public String toString() {
        // Prints only the server and user name, which keeps the device token out of logs.
        return "MamSdkArgs{cemServerFQDN=" + cemServerFQDN + ", userName=" + userName + "}";
    }

    public static class MamSdkArgsBuilder {
        private final MamSdkArgs args = new MamSdkArgs();

        public MamSdkArgsBuilder cemServerFQDN(String cemServerFQDN) {
            args.cemServerFQDN = cemServerFQDN;
            return this;
        }

        public MamSdkArgsBuilder userName(String userName) {
            args.userName = userName;
            return this;
        }

        public MamSdkArgsBuilder deviceToken(String deviceToken) {
            args.deviceToken = deviceToken;
            return this;
        }

        public MamSdkArgs build() {
            // Returns the very instance the builder filled, so a setter called after build still
            // changes it.
            return args;
        }
    }
}
