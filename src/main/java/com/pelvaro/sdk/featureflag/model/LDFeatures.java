/*
 * Keeps a second, separate feature snapshot in SecureStorageAPI under the key "LDFeatures".
 * Writing goes through save and toJSONObject; reading goes through load and CREATOR, which parses
 * the stored bytes with the BaseFeatures string constructor.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.Map;

import org.json.JSONException;

public class LDFeatures extends BaseFeatures {
    /**
     * Factory that SecureStorageAPI calls to rebuild an LDFeatures from its stored bytes.
     */
    public static final ExtJsonObject.IObjectCreator<LDFeatures> CREATOR = bytes -> LDFeatures.fromBytes(bytes);

    public LDFeatures(long expiryTime, Map<String, Boolean> featureFlagsMap) {
        super(expiryTime, featureFlagsMap);
    }

    public LDFeatures(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    private static LDFeatures fromBytes(byte[] bytes) throws JSONException {
        // Bytes are decoded with the platform default charset.
        return new LDFeatures(new String(bytes));
    }

    public static LDFeatures load(Context context) {
        SecureStorageAPI api = SecureStorageAPI.getInstance();
        return api.getJsonObject(context,
                CREATOR,
                "LDFeatures", 0);
    }

    @Override
    public boolean save(Context context) {
        SecureStorageAPI api = SecureStorageAPI.getInstance();
        // Key and last argument match load's call.
        return api.putJsonObject(context, "LDFeatures", this, 0);
    }
}
