package com.pelvaro.sdk.analytics.core;

/** The Analytics limits class is used to aggregate constant values related to limitations of analytics
 *
 * @hide
 */
public abstract class AnalyticsLimits {
    /**
     * Limits are in hours; both are fixed and shared across the SDK.
     */
    public static final Integer dataRetentionHours = 24;

    public static final Integer sessionTimeoutHours = 36;
}
