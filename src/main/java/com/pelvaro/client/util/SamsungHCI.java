package com.pelvaro.client.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pelvaro.client.Platform;
import com.samsung.android.sdk.hci.Shci;

/**
 * Samsung HCI.
 */
public class SamsungHCI {

    /**
     * Create Shci for specified context.
     * @param context to be used for the Shci.
     * @return non null Shci instance if available, null otherwise.
     */
    public static Shci create(@NonNull Context context) {
        // Returns null whenever the platform lacks HCI support or initialization fails. Callers
        // treat null as the feature being absent.
        Shci shci = new Shci();
        if(Platform.canDoSamsungHCI()) {

            try {
                // NoClassDefFoundError is caught as well, which covers a device where the SDK
                // classes are missing at runtime.
                shci.initialize(context);
            } catch (NoClassDefFoundError ex) {
                // Don't do anything in this case.
                shci = null;
            } catch (Exception excp) {
                // Don't do anything in this case.
                shci = null;
            }
        } else {
            shci = null;
        }
        return shci;
    }

    /**
     * API to check if given feature is enabled or not
     * @param shci object to be checked for given feature flag.
     * @param feature flag to be checked.
     * @return true if feature is enabled, false otherwise.
     */
    static boolean isFeatureEnabled(Shci shci, int feature) {
        // Defaults to false on a null shci or when the query throws, so callers never need their
        // own error handling.
        boolean enabled = false;
        try {
            if (shci != null) {
                enabled = shci.isFeatureEnabled(feature);
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return enabled;
    }
}
