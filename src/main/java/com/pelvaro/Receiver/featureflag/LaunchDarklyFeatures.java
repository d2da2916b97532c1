/*
 * Parses a JSON list of feature definitions once into a map from name to Features, recording for
 * each whether it is a UI feature, and answers lookups against that map. The expected input shape
 * is {"Features":[{"name":..., "isUIFeature":...}]}. The singleton keeps the list from the first
 * getInstance call, and later calls ignore their arguments.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchDarklyFeatures {
    private static LaunchDarklyFeatures sInstance;
    private final HashMap<String, Features> mCurrentFeatures;
    private final static String TAG = LaunchDarklyFeatures.class.getSimpleName();

    private LaunchDarklyFeatures(Context context, final String _JsonFeatureList) {
        mCurrentFeatures = new HashMap<>();
        try {
            // A parse error ends the loop and is only logged, so features read before the bad
            // entry stay in the map and the rest are missing.
            JSONArray featureArray = new JSONObject(_JsonFeatureList).getJSONArray("Features");
            for (int i = 0; i < featureArray.length(); i++) {
                JSONObject featureObject = featureArray.getJSONObject(i);
                String id = featureObject.getString("name");
                String isUIFeature = featureObject.getString("isUIFeature");
                Boolean UIFeature = false;
                // Only a case-insensitive "true" sets the flag; any other text leaves the feature
                // as a non-UI feature.
                if (isUIFeature.equalsIgnoreCase("true")) {
                    UIFeature = true;
                }
                Features feature = new Features(id,UIFeature);
                mCurrentFeatures.put(id, feature);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * Only the JSON list passed on the first call is ever parsed.
     */
    public static LaunchDarklyFeatures getInstance(Context context, String _JsonFeatureList) {
        if (sInstance == null) {
            sInstance = new LaunchDarklyFeatures(context, _JsonFeatureList);
        }

        return sInstance;
    }

    /**
     * An unknown name, or a name mapped to null, yields a new placeholder named _unknown_feature
     * that is not a UI feature, so the result is never null.
     */
    public Features getFeatures(String name) {
        Features feature;
        if (mCurrentFeatures.containsKey(name)) {
            feature = mCurrentFeatures.get(name) != null ? mCurrentFeatures.get(name) : new Features("_unknown_feature", false);
        } else {
            Log.w(TAG, "The requested feature is not defined : " + name);
            feature = new Features("_unknown_feature", false);
        }
        return feature;
    }

    boolean hasFeature(String featureName) {
        return mCurrentFeatures.containsKey(featureName);
    }

    /**
     * An inner class, so each instance holds a reference to its enclosing LaunchDarklyFeatures;
     * toString returns the feature name.
     */
    public class Features {
        private String key = null;
        private boolean isUiFeature = false;

        public Features(String name, boolean isUiFeature){
            key = name;
            this.isUiFeature = isUiFeature;
        }

        public boolean isUIFeature() {
            return isUiFeature;
        }

        public String toString() {
            return key;
        }
    }
}
