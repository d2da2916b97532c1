/*
 * Manages feature flags for one store through a shared feature-flag client manager, held as a
 * lazily created singleton. initialize must run first: it stores the context, picks the build mode
 * and poll interval, collects device properties and derives the client key. setupClient then turns
 * a store URL into a host and creates a client for that host with its own cache file. It then
 * starts loading flags, and the lookup methods query by that host.
 */
package audio;

import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.os.Build;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.ctxandroidsdk.CtxObfuscationHelper;
import com.pelvaro.hdx.client.AppVersion;
import com.pelvaro.unleash.UnleashClientManager;
import com.pelvaro.util.CtxError;
import com.pelvaro.util.LogFacade;

import kotlin.Unit;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class FeatureFlags {
    /**
     * Poll interval in seconds. initialize replaces the default with 3600 for production builds or
     * 900 otherwise. It is static, so it is shared by all instances.
     */
    private static int pollIntervalSeconds = 900;

    private String clientKey;
    private Context context;
    private String storeHost;
    private boolean isProductionBuild;
    /**
     * Device and store properties handed to the client. populateDeviceInfo fills them, and
     * setupClient replaces StoreID.
     */
    private final HashMap properties;

    FeatureFlags() {
        this.properties = new HashMap<>();
    }

    public String extractHost(String storeUrl) {
        String host;
        try {
            URL url = new URL(storeUrl);
            host = url.getHost();
        } catch (MalformedURLException e) {
            // A malformed URL does not stop setup; the fixed fallback host is used instead.
            LogFacade.logError(
                    "HDXFeatureFlagManager", "Invalid URL: " + storeUrl + " , Using the global FQDN");
            host = "global.store.com";
        }
        return host;
    }

    public void initialize(Context context) {
        this.context = context;
        // The preference defaults to true, so an unset value is treated as a production build.
        this.isProductionBuild =
                MultiprocessPreferenceHelper.getInstance(context, "HDX")
                        .getBoolean("IsProductionBuild", true);

        this.pollIntervalSeconds = isProductionBuild ? 3600 /*1hr*/ : 900 /*15mins*/;

        // Must run after the context is stored, since the app version lookup reads it.
        populateDeviceInfo();
        UnleashClientManager.getInstance().initialize(context);

        // The key material string is chosen by build mode and turned into the client key by a
        // helper.
        this.clientKey = CtxObfuscationHelper.unobfuscate(getKeyMaterial(isProductionBuild));
    }

    /** Initializes the Unleash client for the given store and loads its feature flags. */
    public void setupClient(String storeName) {

        // Relies on initialize having already set context, isProductionBuild and clientKey.
        this.storeHost = extractHost(storeName);
        // The host becomes the cache file name, so host "store.example.com" gives
        // store.example.com.json under the app's files directory. Sanitizing keeps a host with odd
        // characters from altering the path.
        String sanitizedStoreName = sanitizeFileName(storeHost);
        String filePath =
                context.getFilesDir().getAbsolutePath()
                        + "/unleash/flags/hdx/"
                        + sanitizedStoreName
                        + ".json";

        // Overwrites the empty StoreID placeholder that populateDeviceInfo put in.
        properties.put("StoreID", storeHost);
        String featureServerHost = getFeatureServerHost(isProductionBuild);
        UnleashClientManager.getInstance()
                .createUnleashClient(
                        storeHost,
                        featureServerHost,
                        clientKey,
                        this.properties,
                        filePath,
                        this.pollIntervalSeconds);

        // The failure observer is registered before loading starts, so a failed download is logged
        // and reported to analytics.
        UnleashClientManager.getInstance()
                .registerFeatureFlagDownloadFailObserver(
                        storeHost, (flag, error) -> onFeatureFlagDownloadFailed((String) flag, (CtxError) error));
        UnleashClientManager.getInstance().loadFeatureFlags(storeHost);
    }

    private static void initializeStore(String storeName) {
        FeatureFlags.getInstance().setupClient(storeName);
    }

    public void loadFeatureFlagsAsync(String storeName) {
        // Runs setup on a new thread against the singleton, so the caller returns before the
        // client exists. Lookups made before setup finishes use whatever host is set at that
        // moment.
        Thread thread = new Thread(() -> initializeStore(storeName));
        thread.start();
    }

    public Boolean isFeatureEnabled(String featureFlagName, Boolean defaultValue) {
        // Queries by the host from the latest setupClient; before any setup the host is still
        // null.
        return UnleashClientManager.getInstance()
                .isFeatureEnabledByName(featureFlagName, storeHost, defaultValue);
    }

    /**
     * The other spellings that callers use for isFeatureEnabled: same flag, same default.
     */
    public Boolean IsFeatureEnabled(String featureFlagName, Boolean defaultValue) {
        return isFeatureEnabled(featureFlagName, defaultValue);
    }

    public Boolean isEnabled(String featureFlagName, Boolean defaultValue) {
        return isFeatureEnabled(featureFlagName, defaultValue);
    }

    public Boolean getBoolean(String featureFlagName, Boolean defaultValue) {
        return isFeatureEnabled(featureFlagName, defaultValue);
    }

    public Boolean getValue(String featureFlagName, Boolean defaultValue) {
        return isFeatureEnabled(featureFlagName, defaultValue);
    }

    public String getKeyMaterial(boolean isProductionBuild) {
        return isProductionBuild
                ? "o`\\\\^iVavLWKWRJCfKKF9H4C6:7]O`_SJPVHHHQ?:I9554A.<,*+)|0|yvx(tn{kwhe_c_^gZ[W`PPZJIFDP>NL7538/3"
                : "n^YXYcOYmBL?JD;3U-+9%))'}rx{>/.0:(4z0{'$o|itudnZ[SMOLHGRAA7CD/<-&5/wxwqjmlc^ZmWf`QIJXQ<M74@/0(";
    }

    public String getFeatureServerHost(boolean isProductionBuild) {
        return isProductionBuild
                ? "flags.live.example"
                : "flags.preview.example";
    }

    void populateDeviceInfo() {
        this.properties.put("AppVersion", AppVersion.getVersionName(context));
        this.properties.put("APILevel", String.valueOf(android.os.Build.VERSION.SDK_INT));
        this.properties.put("OSVersion", android.os.Build.VERSION.RELEASE);
        this.properties.put("Manufacturer", android.os.Build.MANUFACTURER);
        this.properties.put("Model", android.os.Build.MODEL);
        this.properties.put("Board", Build.BOARD);
        this.properties.put("Product", Build.PRODUCT);
        this.properties.put("Brand", android.os.Build.BRAND);
        this.properties.put("StoreID", "");
    }

    /** Replaces characters that are not allowed in file names with underscores. */
    public String sanitizeFileName(String name) {

        // Each listed character becomes '_', so "a:b/c" gives "a_b_c".
        char[] illegalChars = {'/', '\n', '\r', '\t', '\0', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
        for (char illegalChar : illegalChars) {
            name = name.replace(illegalChar, '_');
        }
        return name;
    }

    private static Unit onFeatureFlagDownloadFailed(String featureFlagName, CtxError error) {
        LogFacade.logError(
                "HDXFeatureFlagManager",
                "Feature flag download failed for "
                        + featureFlagName
                        + " with error: "
                        + error);

        AnalyticsTracker.getInstance().trackDownloadStatus("UNLEASH_DOWNLOAD_STATUS",
                "Failed", error.getCode(), error.getDomain(), error.getDescription());
        // The callback must return a Unit, and null fills that role.
        return null;
    }

    public static FeatureFlags getInstance() {
        return FeatureFlags.InstanceHolder.INSTANCE;
    }

    private abstract static class InstanceHolder {
        /**
         * The holder class delays creating the instance until getInstance is first called, and
         * class initialization makes that happen only once.
         */
        static final FeatureFlags INSTANCE = new FeatureFlags();
    }
}
