/*
 * Keeps the default value of each known flag in one static map, filled once when the class loads.
 * The flag set is that map's key view, so it always lists exactly the keys the map holds.
 */
package com.pelvaro.sdk.featureflag.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeatureFlagConstants {
    public static final String ANDROID_MAMSDK_MITM_NATIVE_HTTP = "android.mamsdk.mitm.native_http";
    public static final String ENABLE_CERTIFICATE_REVOKE = "mitm.certificate.enable";

    private static final Map defaultValueMap = new HashMap();
    private static final Set featureFlagsSet;
    // When adding new feature flag, put their default value here
    static {
        defaultValueMap.put(ANDROID_MAMSDK_MITM_NATIVE_HTTP, false);
        defaultValueMap.put(ENABLE_CERTIFICATE_REVOKE, false);
        // keySet is backed by the map, not a snapshot of it.
        featureFlagsSet = defaultValueMap.keySet();
    }

    public static Map<String, Boolean> getFeatureFlagDefaultValueMap() {
        // Returns the shared map, not a copy.
        return defaultValueMap;
    }

    public static Set<String> getFeatureFlagsSet() {
        return featureFlagsSet;
    }
}
