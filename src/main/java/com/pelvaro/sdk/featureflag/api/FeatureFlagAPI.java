package com.pelvaro.sdk.featureflag.api;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.implementation.FeaturesV2Client;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;

/**
 * Static facade over the FeaturesV2Client singleton; every call uses the same instance, whichever
 * context is passed.
 */
public class FeatureFlagAPI {

    private static final Logger logger = Logger.getLogger("FFAPI");

    /**
     * Returns the status of a feature flag from FeaturesV2.
     *
     * @param context, the context of the calling app.
     * @param flagName, the name of the requested flag.
     * @return the state of the requested flag.
     */
    public static FeatureFlagStatus getFeatureFlag(Context context, String flagName) {
        // Falls back to the built-in default for the flag when no features have been loaded.
        return FeaturesV2Client.getInstance(context).getFeatureFlag(flagName);
    }

    /**
     * Returns a map of feature flags from FeaturesV2.
     *
     * @param context, the context of the calling app.
     * @return a map of feature flags.
     */
    public static Map<String, FeatureFlagStatus> getFeatureFlags(Context context) {
        return FeaturesV2Client.getInstance(context).getFeatureFlags();
    }

    /**
     * Initialize FeatureFlagAPI to use FeaturesV2.
     *
     * @param context, the context of the calling app.
     */
    public static void initialize(Context context) {
        logger.enter("initialize");
        FeaturesV2Client instance = FeaturesV2Client.getInstance(context);
        // getInstance never returns null in the shown code, so this branch does not run.
        if (instance == null) {
            logger.error("Failed to initialize FeatureFlagAPI.");
        }
        logger.exit("initialize");
    }

    /**
     * @param context, the context of the calling app.
     * @return true if the cached feature flag list is expired.
     */
    public static boolean isExpired(Context context) {
        // True when nothing is loaded or the one-day lifetime has passed.
        return FeaturesV2Client.getInstance(context).isExpired();
    }

    /**
     * Fetch feature flags from the remote server and save them in local storage.
     * Note: This is a blocking call, this needs to be called from SDK application
     * on a background thread.
     *
     * @param context calling context
     * @param mdmInfo  client info bundle, read for the device, customer and user ids
     * @param managedBy the product managing the application.
     * @param provisioningState the provisioning state of the application.
     * @return true if refresh was successful, false otherwise.
     */
    public static synchronized boolean refreshFeatureFlags(Context context, Bundle mdmInfo, String managedBy, String provisioningState) {
        // Synchronized so concurrent refreshes do not overlap; each performs a network fetch and
        // overwrites the stored features.
        FeaturesV2Client instance = FeaturesV2Client.getInstance(context);
        boolean status = instance.refresh(context, mdmInfo, managedBy, provisioningState);
        logger.debug1("FeaturesV2 refresh status: " + status);
        return status;
    }
}
