/*
 * Stores a feature snapshot in SecureStorageAPI under the key "FeaturesV2Features". save hands
 * this object to putJsonObject, which writes what toJSONObject returns. load reads the entry back
 * through CREATOR, which turns the stored bytes into text and parses it with the BaseFeatures
 * string constructor.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.Map;

import org.json.JSONException;

public class FeaturesV2Features extends BaseFeatures {
    /**
     * Lets SecureStorageAPI build an instance from stored bytes.
     */
    public static final ExtJsonObject.IObjectCreator<FeaturesV2Features> CREATOR = bytes -> FeaturesV2Features.fromBytes(bytes);

    public FeaturesV2Features(long expiryTime, Map<String, Boolean> featureFlagsMap) {
        super(expiryTime, featureFlagsMap);
    }

    public FeaturesV2Features(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    private static FeaturesV2Features fromBytes(byte[] bytes) throws JSONException {
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new FeaturesV2Features(new String(bytes));
    }

    public static FeaturesV2Features load(Context context) {
        SecureStorageAPI api = SecureStorageAPI.getInstance();
        return api.getJsonObject(context,
                CREATOR,
                "FeaturesV2Features", 0);
    }

    @Override
    public boolean save(Context context) {
        SecureStorageAPI api = SecureStorageAPI.getInstance();
        // Must use the same key and last argument as load, or load will not find what was saved.
        return api.putJsonObject(context, "FeaturesV2Features", this, 0);
    }
}
