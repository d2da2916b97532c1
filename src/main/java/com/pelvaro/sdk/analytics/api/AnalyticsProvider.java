package com.pelvaro.sdk.analytics.api;

/**
 * The analytics back end that AnalyticsHelper.setInstance selects.
 */
public enum AnalyticsProvider {
    FIREBASE,
    GOOGLE_ANALYTICS
}
