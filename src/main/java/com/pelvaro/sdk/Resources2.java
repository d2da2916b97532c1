package com.pelvaro.sdk;

/**
 * Holder for Android resource IDs used by the SDK; not instantiable.
 */
public final class Resources2 {
    private Resources2() { }

    /**
     * <p>The string resources used by the SDK.
     */
    public static final class string {
        /** String resource ID of the error message for a missing provider.
         */
        public static int CONFIG_SDK_MISSING_PROVIDER = 2132017187;
        /** String resource ID of the error message for policies that could not be retrieved.
         */
        public static int CONFIG_SDK_UNABLE_TO_GET_XMS_POLICIES = 2132017188;

        /**
         * Private so the nested holder is only used for its static IDs.
         */
        private string() { }
    }
}
