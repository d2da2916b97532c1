package com.pelvaro.cck.jsse.ssl;

import java.util.EnumMap;
import java.util.Map;

/**
 * Process-wide feature switches of the crypto kit's TLS layer; the socket factories read them when
 * they choose the protocol versions.
 */
public final class CitrixSSLContext {

    private static final Map<CCKFeature, Integer> features = new EnumMap<>(CCKFeature.class);

    private CitrixSSLContext() {
    }

    public static synchronized void featureConfig(CCKFeature feature, int value) {
        features.put(feature, value);
    }

    static synchronized boolean isFeatureEnabled(CCKFeature feature) {
        Integer value = features.get(feature);
        return value != null && value != 0;
    }
}
