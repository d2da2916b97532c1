package selvevio;

/**
 * All state is static, so every reference, including the shared instance, reads and writes the
 * same values.
 */
public final class SelveVioConfig {

    private static String deviceIdValue;

    private static String accessTokenValue;

    private static String timestamp;

    private static boolean ssoEnabled;

    private static String thumbprintValue;

    private static String nonceValue;

    private static String resourceValue;

    private SelveVioConfig() {

    }
    /**
     * Instance methods only reach the static fields; this instance exists so callers have
     * something to call them on.
     */
    public static final SelveVioConfig instance = new SelveVioConfig();

    public static final SelveVioConfig INSTANCE = instance;

    ///Key for the SSO device identifier.

    private static final String deviceIdKey = "SELVEVIO_DEVICE_ID";


    ///Key for the nonce value.

    private static final String nonceKey = "AADSSON_AADNONCE";


    ///Key for the access token value.

    private static final String accessTokenKey = "AADSSON_ACCESSTOKEN";


    ///Key for the thumbprint value.

    private static final String thumbprintKey = "AADSSON_THUMBPRINT_PLAIN";


    ///Key for the resource app id.

    private static final String resourceAppIdKey = "AZURE_RESOURCE_APPID";


    ///Device service URL scheme.

    private static final String deviceServiceUrlKey = "ms-device-service://";


    static {

        // Unix time in seconds when the class is loaded
        timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    }


    ///Unix time in seconds taken when the class was loaded.
    public final String getTimestamp() {
        // Fixed for the life of the process; every call returns the same value.
        return timestamp;
    }


    ///Whether SSO is enabled.
    public final boolean isSsoEnabled() {
        return ssoEnabled;
    }


    /// The thumbprint value.
    public final String getThumbprintValue() {
        return thumbprintValue;
    }


    /// The access token key.
    public final String getAccessTokenKey() {
        // The key getters return constants; the value getters return null until their setter runs.
        return accessTokenKey;
    }


    /// The access token value.
    public final String getAccessTokenValue() {
        return accessTokenValue;
    }


    /// The nonce key.
    public final String getNonceKey() {
        return nonceKey;
    }


    /// The SSO device identifier value.
    public final String getDeviceIdValue() {
        return deviceIdValue;
    }


    /// The SSO device identifier key.
    public final String getDeviceIdKey() {
        return deviceIdKey;
    }


    /// The nonce value.
    public final String getNonceValue() {
        return nonceValue;
    }


    /// The resource app id key.
    public final String getResourceAppId() {
        // Returns the key constant, not a resource value.
        return resourceAppIdKey;
    }


    /// The resource value.
    public final String getResourceValue() {
        return resourceValue;
    }


    /// The thumbprint key.
    public final String getThumbprintKey() {
        return thumbprintKey;
    }


    /// The device service URL scheme.
    public final String getDeviceServiceUrl() {
        return deviceServiceUrlKey;
    }


    ///Sets the ssoEnabled flag.
    public final void setSsoEnabled(boolean enabled) {
        // No setter locks, so writes from several threads are not coordinated.
        ssoEnabled = enabled;
    }


    ///Sets the thumbprint value.
    public final void setThumbprintValue(String value) {
        thumbprintValue = value;
    }


    ///Sets the access token value.
    public final void setAccessTokenValue(String value) {
        accessTokenValue = value;
    }


    ///Sets the device identifier value.
    public final void setDeviceIdValue(String value) {
        deviceIdValue = value;
    }


    ///Sets the nonce value.
    public final void setNonceValue(String value) {
        nonceValue = value;
    }


    ///Sets the resource value.
    public final void setResourceValue(String value) {
        resourceValue = value;
    }
}
