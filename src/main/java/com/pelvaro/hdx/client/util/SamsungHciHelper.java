package com.pelvaro.hdx.client.util;

import android.content.Context;

import com.pelvaro.util.LogFacade;

import keybypass.KeyBypassProvider;

/**
 * Helper for initializing the Samsung HCI KeyBypassProvider.
 */
public class SamsungHciHelper {

    /**
     * Creates and initializes a KeyBypassProvider.
     * Returns the provider instance, or null if initialization fails.
     */
    public static KeyBypassProvider create(Context context) {
        // Returns null on failure, so callers must check the result before use.
        return initialize(context, new KeyBypassProvider());
    }

    /**
     * Initializes the given KeyBypassProvider instance.
     * Returns the same provider instance on success, or null if initialization fails.
     */
    public static KeyBypassProvider initialize(Context context, KeyBypassProvider provider) {
        try {
            provider.init(context);
            return provider;
        } catch (NoClassDefFoundError | Exception ex) {
            return null;
        }
    }

    /**
     * Queries whether a Samsung HCI feature is supported by the given provider.
     *
     * @param provider the KeyBypassProvider instance, or null if not initialized
     * @param mask     the HCI feature mask to query
     * @return true if the feature is supported; false if provider is null or the call fails
     */
    static boolean queryFeature(KeyBypassProvider provider, int mask) {
        // A null provider, such as one whose initialization failed, reports every feature as
        // unsupported.
        if (provider == null) return false;
        try {
            return provider.isFeatureSupported(mask);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogFacade.logError("SamsungHCI", LogFacade.describeThrowable(e));
            return false;
        }
    }
}
