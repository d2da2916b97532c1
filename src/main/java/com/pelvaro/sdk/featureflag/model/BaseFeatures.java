/*
 * Holds a feature-flag snapshot: an expiry time plus a map from flag name to Boolean, read from
 * and written to JSON under the keys "expiryTime" and "featureFlagsStatusMap". Subclasses decide
 * where the snapshot is stored by implementing save. Callers read flags through getFFStatusMap or
 * getFeatureFlag, which turn each Boolean into a FeatureFlagStatus. When no map is held, both
 * readers fall back to the defaults in FeatureFlagConstants.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class  BaseFeatures implements ExtJsonObject.IObjectWriter {

    private static final Logger   logger                   = Logger.getLogger(BaseFeatures.class.getSimpleName());

    long      expiryTime;
    /**
     * Raw map; getFFStatusMap casts its keys to String and its values to Boolean.
     */
    Map featureFlagsMap;

    public BaseFeatures(long expiryTime, Map<String, Boolean> featureFlagsMap) {
        // Keeps the caller's map itself, so later changes the caller makes to it show up here.
        this.expiryTime = expiryTime;
        this.featureFlagsMap = featureFlagsMap;
    }

    public BaseFeatures(String jsonStr) throws JSONException {
        ExtJsonObject jObj = new ExtJsonObject(jsonStr);
        // optLong yields 0 when the key is absent.
        expiryTime = jObj.optLong("expiryTime");
        featureFlagsMap = jObj.optHashMapStringBoolean("featureFlagsStatusMap");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject json = new ExtJsonObject();
        json.put("expiryTime", expiryTime);
        // Same keys as the string constructor reads, so output of this method parses back into an
        // equal snapshot.
        json.putHashMapStringBoolean("featureFlagsStatusMap", featureFlagsMap);
        return json;
    }

    public long getExpiryTime() {
        return this.expiryTime;
    }

    public abstract boolean save(Context context);

    /**
     * Always builds a new HashMap, so callers can change the result without touching the stored
     * flags.
     */
    public Map<String, FeatureFlagStatus> getFFStatusMap() {
        if (featureFlagsMap == null) {
            logger.warning("FeaturesV2 is available, but no flags, return default map.");
            Map<String, FeatureFlagStatus> defaultMap = new HashMap<>();
            // With the current defaults, both known flags map to fromBoolean(false).
            FeatureFlagConstants.getFeatureFlagDefaultValueMap().forEach((flag, value) -> putDefaultFlagStatus(defaultMap, flag, value));
            return defaultMap;
        }

        Map<String, FeatureFlagStatus> copy = new HashMap<>();
        featureFlagsMap.forEach((flag, value) -> putFlagStatus(copy, (String)flag, (Boolean)value));
        return copy;
    }

    private static void putDefaultFlagStatus(Map<String, FeatureFlagStatus> map, String flag, Boolean value) {
        FeatureFlagStatus status = FeatureFlagStatus.fromBoolean(value);
        map.put(flag, status);
    };

    private static void putFlagStatus(Map<String, FeatureFlagStatus> map, String flag, Boolean value) {
        FeatureFlagStatus status = FeatureFlagStatus.fromBoolean(value);
        map.put(flag, status);
    };

    public FeatureFlagStatus getFeatureFlag(String featureFlagKey) {
        Map map = featureFlagsMap;
        if (map == null) {
            // The shared defaults map is read here, not copied.
            map =  FeatureFlagConstants.getFeatureFlagDefaultValueMap();
            logger.warning("FeaturesV2 is available, but no flags, return default value {" + featureFlagKey + " : " + map.get(featureFlagKey) + "}");
        }
        // A key missing from the map gives null, which is passed to fromBoolean as is.
        return FeatureFlagStatus.fromBoolean((Boolean)map.get(featureFlagKey));
    }
}
