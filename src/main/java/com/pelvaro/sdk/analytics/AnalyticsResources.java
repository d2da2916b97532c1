/*
 * Holds no members, and its private constructor prevents creating instances.
 */
package com.pelvaro.sdk.analytics;

public final class AnalyticsResources {

    private AnalyticsResources() { }
}
