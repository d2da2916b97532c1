/*
 * Records secure-storage analytics calls only as info lines in its own logger; nothing is sent to
 * AnalyticsAPI. Both methods catch NoClassDefFoundError and any Exception and drop it silently, so
 * a missing or failing logger never reaches the caller.
 */
package com.pelvaro.sdk.analytics.api;

import android.os.Bundle;

import com.pelvaro.sdk.logging.api.Logger;

/** The SecureStorageAnalyticsHelper class logs analytics events and user properties of the secure storage
 *
 * @hide
 */

public abstract class SecureStorageAnalyticsHelper {
    private static final Logger logger = Logger.getLogger("SecureStorageAnalyticsHelper");

    public static void logUserProperty(String property, String value) {
        try {
            logger.info("SecureStorageAnalyticsHelper", "setUserProperty: " + property + "=" + value);
        } catch (NoClassDefFoundError | Exception ignored) {
        }
    }

    public static void logEvent(String category, String event, Bundle params) {
        try {
            // The Bundle is joined through its toString, so a null Bundle prints as "null".
            logger.info("SecureStorageAnalyticsHelper", "logEvent: " + category + "," + event + "," + params);
        } catch (NoClassDefFoundError | Exception ignored) {
        }
    }
}
