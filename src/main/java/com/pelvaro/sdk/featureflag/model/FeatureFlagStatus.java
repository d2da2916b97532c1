package com.pelvaro.sdk.featureflag.model;

/** The state of a feature flag; UNKNOWN for a flag that has no value. */
public enum FeatureFlagStatus {
    ENABLED, DISABLED, UNKNOWN;

    public static FeatureFlagStatus fromBoolean(Boolean value) {
        return value == null ? UNKNOWN : value ? ENABLED : DISABLED;
    }
}
