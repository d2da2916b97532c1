/*
 * Package-private pass-through that forwards each analytics call, unchanged, to the same-named
 * static method of AnalyticsManager. Only setInstance and setUserProperty are synchronized, so
 * only those two calls serialize on this class's monitor; logEvent, setClientId and
 * setCommonParams run without any lock here.
 */
package com.pelvaro.sdk.analytics.api;

import analytics.AnalyticsManager;

import android.content.Context;
import android.os.Bundle;

/** The AnalyticsAPI class is responsible to launch of updates analytics parameters
 *
 * @hide
 */
class AnalyticsAPI {

    protected AnalyticsAPI() { }

    protected static synchronized void setInstance(Context context, AnalyticsProvider provider) {
        AnalyticsManager.setInstance(context, provider);
    }

    protected static void logEvent(String category, String event, Bundle params) {
        AnalyticsManager.logEvent(category, event, params);
    }

    protected static void setClientId(String clientId) {
        AnalyticsManager.setClientId(clientId);
    }

    protected static void setCommonParams(Bundle params) {
        AnalyticsManager.setCommonParams(params);
    }

    protected static synchronized void setUserProperty(String property, String value) {
        AnalyticsManager.setUserProperty(property, value);
    }
}
