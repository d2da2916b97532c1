package res;

/**
 * XML resources that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class XmlResources {
    private XmlResources() {
    }

    public static final int rsaTokenPreferences = R.xml.rsa_token_preferences;
    public static final int sslSdkPreferences = R.xml.ssl_sdk_preferences;
}
