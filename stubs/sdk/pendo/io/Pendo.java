// Stand-in for the Pendo SDK's entry class (sdk.pendo.io.Pendo, not on Maven Central): an in-app guides and
// analytics service, not rebuilt. It keeps the app key and the current visitor session in memory; nothing is
// sent anywhere. Used by PendoSdkHelper.
package sdk.pendo.io;

import android.app.Application;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Pendo {
    private static Application application;
    private static String appKey;
    private static String visitorId;
    private static String accountId;
    private static Map<String, Object> visitorData = Collections.emptyMap();
    private static Map<String, Object> accountData = Collections.emptyMap();

    private Pendo() {
    }

    public static synchronized void setup(Application app, String key, Object options, Object callbacks) {
        if (app == null || key == null) {
            throw new IllegalArgumentException("Pendo.setup needs an application and an app key");
        }
        application = app;
        appKey = key;
    }

    public static synchronized void startSession(String visitor, String account,
            Map<String, ?> accountValues, Map<String, ?> visitorValues) {
        if (appKey == null) {
            throw new IllegalStateException("Pendo.setup must be called before startSession");
        }
        visitorId = visitor;
        accountId = account;
        accountData = accountValues == null ? Collections.emptyMap() : new HashMap<>(accountValues);
        visitorData = visitorValues == null ? Collections.emptyMap() : new HashMap<>(visitorValues);
    }

    public static synchronized void endSession() {
        visitorId = null;
        accountId = null;
        accountData = Collections.emptyMap();
        visitorData = Collections.emptyMap();
    }
}
