package features;

import resources.R;

/**
 * The names of feature flags, as string resources, that the settings and configuration code asks
 * the feature flags about.
 */
public final class FeatureKeys {

    public static int APP_PROTECTION_CAPABLE = R.string.APP_PROTECTION_CAPABLE;
    public static int CST_LOCATION_SETTING = R.string.CST_LOCATION_SETTING;
    public static int CST_SETTINGS = R.string.CST_SETTINGS;
    public static int GACS_CLIENT_SDK_ENABLED = R.string.GACS_CLIENT_SDK_ENABLED;
    public static int RESPONSE_SIGNATURE_JWT_RSA = R.string.RESPONSE_SIGNATURE_JWT_RSA;

    private FeatureKeys() {
    }
}
