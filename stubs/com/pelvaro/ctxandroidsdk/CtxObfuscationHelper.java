// Stand-in for the maker's string obfuscation library (com.pelvaro.ctxandroidsdk, not in the first commit).
// Hidden strings are not decoded here (house rule): unobfuscate hands the hidden text back as it is, so a
// caller gets the key in its hidden form and no service that would take it is reached.
// Used by AnalyticsService, audio/FeatureFlags, flags/UnleashClientWrapper and KeyObfuscator.
package com.pelvaro.ctxandroidsdk;

public final class CtxObfuscationHelper {

    private CtxObfuscationHelper() {
    }

    public static String unobfuscate(String hidden) {
        return hidden;
    }
}
