/*
 * Answers feature-flag questions for a given or current store by turning a store address into a
 * host name and asking a FeatureFlagClient, which must be supplied through setClient before init,
 * evaluation or downloads. A single lazily created instance loads bundled flag defaults from a
 * features.json asset when it is constructed and passes them to the client. Store addresses are
 * looked up in the store repository and converted to URL hosts; a host is cached only when the
 * lookup changes the address, and the default store address maps to a fixed global host.
 * Downloading starts per-host polling into a per-host file, sending shared device metadata, with
 * listeners that log and track the outcome. In initIfAllowed, a managed-configuration check
 * decides whether that entry point downloads at all.
 */
package flags;

import resources.ResourceIds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import app.analytics.AnalyticsTracker;
import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;
import app.talmeren.ManagedConfigManager;
import app.talmeren.MdmPolicy;

import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.util.CtxError;

import kotlin.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.preference.PreferenceManager;

public class FeatureFlags {

    /**
     * Host passed to the client as the polling server for every store.
     */
    private static final String FEATURE_HOST = "flags.service.example";
    /**
     * Passed through client.getStoreKey on each download, and the client, not this class, turns it
     * into the key it uses.
     */
    private static final String SCRAMBLED_KEY = "o`\\\\^iVavLWKWRJCfKKF9H4C6:7]O`_SJPVHHHQ?:I9554A.<,*+)|0|yvx(tn{kwhe_c_^gZ[W`PPZJIFDP>NL7538/3";
    private static final String TAG = "FeatureFlagManager";
    /**
     * Set only by getInstance, on its first call.
     */
    private static FeatureFlags instance;

    private FeatureFlagClient client;
    /**
     * Starts as the startup default store string. toHost maps exactly this value to the global
     * host, and setCurrentStore replaces it.
     */
    private String defaultStoreAddress = "";
    /**
     * Created on first use by applyEdtSettings.
     */
    private PreferencesStore preferences = null;
    /**
     * Device details sent with every polling start. Each downloadFlags call overwrites StoreID, so
     * it holds the host of the latest download.
     */
    private final HashMap storeMetadata = new HashMap();
    /**
     * Maps an input store address to its resolved host and is filled only by resolveStoreHost.
     */
    private ConcurrentHashMap storeHostCache = new ConcurrentHashMap<>();
    /**
     * Maps a flag name to its default string from the asset, and a later entry with the same name
     * overwrites an earlier one.
     */
    private final HashMap featureDefaults = new HashMap<>();
    /**
     * Field initializers run before the constructor body, so the asset text is loaded before
     * parseFeatures reads it. It is null if the asset cannot be read.
     */
    private final String featuresJson = readAsset(CitrixApplication.getInstance().getContext(), "features.json");

    // Private constructor for singleton pattern
    private FeatureFlags() {
        defaultStoreAddress = CitrixApplication.getInstance().getString(ResourceIds.startup_default_store);
        parseFeatures(featuresJson);
    }

    /**
     * Resolves the address to a host and asks the client, passing the asset default. A flag
     * missing from the asset defaults to true, and Boolean.parseBoolean turns any string other
     * than a case-insensitive true into false, so a default of "yes" gives false.
     */
    private Boolean evaluateFlag(String flagId, String storeAddress) {
        String storeHost = resolveStoreHost(storeAddress);

        boolean defaultValue = true;
        if(featureDefaults.get(flagId)!=null){
            defaultValue = Boolean.parseBoolean((String)featureDefaults.get(flagId));
        }

        return client.isEnabled(flagId, storeHost, defaultValue);
    }

    // Get singleton instance
    public static FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags();
        }
        return instance;
    }

    /**
     * Success callback for downloadFlags. It logs, records a success event and returns null
     * because a Function2 callback must return a Unit value.
     */
    private static Unit logDownloadSuccess(String storeHost, Map unused) {
        AppLogger.warn(TAG, "Feature flag download success for " + storeHost);
        AnalyticsTracker.getInstance().trackEvent("UNLEASH_DOWNLOAD_STATUS", "Success");
        return null;
    }

    /**
     * Failure callback that forwards the error's code, domain and description to analytics.
     */
    private static Unit logDownloadFailure(String storeHost, CtxError error) {
        AppLogger.info(TAG, "Feature flag download failed for " + storeHost + " with error: " + error);
        AnalyticsTracker.getInstance().trackDownloadStatus("UNLEASH_DOWNLOAD_STATUS", "Failed", error.getCode(), error.getDomain(), error.getDescription());
        return null;
    }

    /**
     * Fallback used by resolveStoreHost when no stored address exists. It logs and returns the
     * given id unchanged, so that id itself goes to toHost.
     */
    private static String logMissingStoreAddress(String storeId) {
        AppLogger.debug(TAG, "Address missing for " + storeId
                + ", using  store ID");
        return storeId;
    }

    private static IStoreRepository.UserStoreInput findStoreRecord(String storeId, IStoreRepository repository) {
        return repository.getStoreWrapper(storeId);
    }

    /**
     * Reads the whole asset by sizing one buffer from available() and filling it with a single
     * read, then decodes it as UTF-8. An IOException is logged and yields null.
     */
    private String readAsset(Context context , String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLogger.info("FeatureFlagManager", AppLogger.stackTraceOf(e));
            return null;
        }
    }

    /**
     * Delegates straight to downloadFlags with the raw address.
     */
    void refreshFlags(Context context, String storeAddress) {
        downloadFlags(storeAddress);
    }

    /**
     * Copies the user EDT choice into the EDT setting, then lets two flags adjust related
     * settings. The stack-parameters flag can only switch its setting on, the keyboard-sync flag
     * can only switch its setting off, and neither is reset the other way here.
     */
    public void applyEdtSettings(String storeAddress) {
        if (this.preferences == null) {
            this.preferences = ComponentFactory.createPreferencesStore();
        }
        int userEdtString = this.preferences.getIntSetting(PreferencesContract.SettingType.UserEDTSetting);
        // A stored value of 1 maps to True, and any other value, such as 0 or 2, maps to False.
        PreferencesContract.DefaultBoolean feature = PreferencesContract.DefaultBoolean.valueOf(userEdtString == 1 ?  "True" : "False");
        this.preferences.setEnumSetting(PreferencesContract.SettingType.EDTSetting, feature);
        boolean defaultValue = evaluateFlag(CitrixApplication.getInstance().getContext().getString(ResourceIds.identifier_edt_stack_parameters), storeAddress);
        if(defaultValue) {
            this.preferences.setEnumSetting(PreferencesContract.SettingType.EDTStackParameters, PreferencesContract.DefaultBoolean.True);
        }
        Boolean edt_keyboard_sync = evaluateFlag(CitrixApplication.getInstance().getContext().getString(ResourceIds.identifier_edt_keyboard_sync), storeAddress);
        // The identity comparison matches because boxing a false boolean always yields
        // Boolean.FALSE.
        if(edt_keyboard_sync == Boolean.FALSE) {
            this.preferences.setEnumSetting(PreferencesContract.SettingType.KeyboardSyncSetting, PreferencesContract.DefaultBoolean.False);
        }
    }

    /**
     * Looks the address up in the store repository first, and if no stored address is found,
     * nothing is stopped.
     */
    public void clearStoreFlags(String storeAddress) {
        String storeId = findStoreAddress(storeAddress);
        if (storeId != null) deleteStoreFlags(storeId);
    }

    /**
     * Returns the host used to key the client, and empty or null input maps to the global host.
     * For example, an id whose stored address is a URL with host h returns h and is cached. An id
     * with no stored address is passed to toHost itself and, because it then equals the input, is
     * not cached, so the repository is asked again on the next call.
     */
    String resolveStoreHost(String storeAddress) {
        if (TextUtils.isEmpty(storeAddress)) {
            AppLogger.debug(TAG, "Empty storeId - using global FQDN");
            return "global.store.com";
        }
        if (this.storeHostCache.containsKey(storeAddress)) {
            return (String)this.storeHostCache.get(storeAddress);
        }
        String storeId = Optional.ofNullable(findStoreAddress(storeAddress))
                .orElseGet(() -> logMissingStoreAddress(storeAddress));
        String storeHost = toHost(storeId);
        // Only ids that resolved to a different address are cached
        if(!storeId.equalsIgnoreCase(storeAddress)) {
            this.storeHostCache.put(storeAddress, storeHost);
        }
        return storeHost;
    }

    /**
     * Maps the current default store address, and any string URL cannot parse, to the global host;
     * otherwise it returns URL.getHost, which leaves out scheme, port and path. Because
     * setCurrentStore changes the default, the same address can map differently before and after
     * that call.
     */
    public String toHost(String storeAddress) {
        try {
            if(Objects.equals(storeAddress, this.defaultStoreAddress)) {
                return "global.store.com";
            }
            else {
                return new URL(storeAddress).getHost();
            }
        } catch (MalformedURLException e) {
            AppLogger.debug(TAG, "Invalid URL: " + storeAddress + " , Using the global FQDN");
            return "global.store.com";
        }
    }

    /**
     * Chains through the repository, its record for the address, that record's store and the
     * store's address. A null at any step, including a missing repository, gives null.
     */
    String findStoreAddress(String storeAddress){
        return Optional.ofNullable(ServiceFactory2.createStoreRepository())
                .map(repository -> findStoreRecord(storeAddress, repository))
                .map(IStoreRepository.UserStoreInput::getStore)
                .map(Store::getAddress)
                .orElse(null);
    }

    /**
     * Must follow setClient, since it calls the client, and metadata is filled before the client
     * is initialized.
     */
    public void init() {
        populateMetadata();
        this.client.initialize(CitrixApplication.getAppContext());
    }

    /**
     * Fills the shared metadata map with device and OS values, leaving StoreID empty until
     * downloadFlags sets a host. Calling it again overwrites the same keys, which resets StoreID
     * to empty.
     */
    public void populateMetadata() {
        storeMetadata.put("AppVersion", AndroidUtil.getAppVersionName());
        storeMetadata.put("APILevel", String.valueOf(Build.VERSION.SDK_INT));
        storeMetadata.put("OSVersion", Build.VERSION.RELEASE);
        storeMetadata.put("Manufacturer", Build.MANUFACTURER);
        storeMetadata.put("Model", Build.MODEL);
        storeMetadata.put("Board", Build.BOARD);
        storeMetadata.put("Product", Build.PRODUCT);
        storeMetadata.put("Brand", Build.BRAND);
        storeMetadata.put("StoreID", "");
    }

    /**
     * Turns a string resource id into the flag name and evaluates that flag for the given address.
     */
    public Boolean isFeatureEnabled(int flagId, String storeAddress) {
        return evaluateFlag(CitrixApplication.getInstance().getContext().getString(flagId), storeAddress);
    }

    public Boolean isEnabledFor(int flagId, String storeAddress) {
        return isFeatureEnabled(flagId, storeAddress);
    }

    /**
     * Evaluates the flag against defaultStoreAddress. If that default has no stored address, it
     * reaches toHost unchanged, equals defaultStoreAddress and so resolves to the global host.
     */
    public boolean isFeatureEnabled(int flagId) {
        return evaluateFlag(CitrixApplication.getInstance().getString(flagId), defaultStoreAddress);
    }

    public boolean isEnabled(int flagId) {
        return isFeatureEnabled(flagId);
    }

    /**
     * The store whose flags isFeatureEnabled(int) answers from then on.
     */
    public void setCurrentStore(String storeAddress) {
        // Also changes which address toHost treats as the global one, while hosts already in
        // storeHostCache are kept.
        this.defaultStoreAddress = storeAddress;
    }

    public void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike evaluateFlag, uses the caller's default instead of the asset default. It always
     * evaluates for the startup default store resource, not for the address set by
     * setCurrentStore.
     */
    public Boolean getFlag(String flagId, boolean defaultFlag) {
        String storeHost = resolveStoreHost(CitrixApplication.getInstance().getString(ResourceIds.startup_default_store));
        return client.isEnabled(flagId, storeHost, defaultFlag);
    }

    /**
     * Expects an object whose Features array holds objects with name and default fields. A
     * JSONException stops the loop but keeps the entries read before it, so a third entry lacking
     * default leaves the first two in featureDefaults.
     */
    public void parseFeatures(String featuresJson) {
        try {
            JSONObject jsonObj = new JSONObject(featuresJson);
            JSONArray featuresArray = jsonObj.getJSONArray("Features");
            for (int i = 0; i < featuresArray.length(); i++) {
                JSONObject feature = featuresArray.getJSONObject(i);
                String name = feature.getString("name");
                String defValue = feature.getString("default");
                featureDefaults.put(name, defValue);
            }
        } catch (JSONException e) {
            AppLogger.info(TAG, "Json parsing error: " + AppLogger.stackTraceOf(e));
        }
    }

    /**
     * Keys everything by the host from toHost, not by the raw address: the cache file path, the
     * StoreID metadata, the polling session and both listeners. The polling interval is 15*60,
     * that is 900 in the client's units.
     */
    public void downloadFlags(String storeAddress)
    {
        String storeHost =  toHost(storeAddress);
        String fileName = sanitizeFileName(storeHost);
        // The file name is the sanitized host plus .json, placed in a fixed subfolder of the app
        // files directory.
        String fileLocation = CitrixApplication.getInstance().getContext().getFilesDir().getAbsolutePath() + "/unleash/flags/" + fileName + ".json";
        // Written before startPolling so the metadata passed for this host names it.
        this.storeMetadata.put("StoreID", storeHost);
        this.client.startPolling(storeHost, FEATURE_HOST, this.client.getStoreKey(SCRAMBLED_KEY), this.storeMetadata, fileLocation, 15*60);
        this.client.setErrorListener(storeHost, (storeId, error) -> logDownloadFailure((String) storeId, (CtxError) error));
        this.client.setSuccessListener(storeHost, (storeId, unused) -> logDownloadSuccess((String) storeId, (Map) unused));
        this.client.start(storeHost);
    }

    /**
     * Stops the client session for the address's host, which is the same key downloadFlags used,
     * so both calls must map the address through toHost the same way. A setCurrentStore call in
     * between can change that mapping.
     */
    public void deleteStoreFlags(String storeAddress) {
        String storeHost = toHost(storeAddress);
        this.client.stop(storeHost);
    }

    // Replaces characters that are not allowed in file names
    public String sanitizeFileName(String fileName) {
        // Each listed character becomes an underscore, so an IPv6 host [::1] becomes [__1] and
        // a:b/c becomes a_b_c.
        char [] INVALID_CHARS = {'/', '\n', '\r', '\t', '\0', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
        for (char c : INVALID_CHARS) {
            fileName = fileName.replace(c, '_');
        }
        return fileName;
    }

    /**
     * Must be called before init and before any flag evaluation, download or stop, because all of
     * them call the client.
     */
    public void setClient(FeatureFlagClient client) {
        this.client = client;
    }

    /**
     * Checks the managed-configuration restriction, stores the result in default shared
     * preferences on every call, and downloads only when the restriction does not disable flags.
     */
    public void initIfAllowed(Context context, String storeAddress) {

        boolean isDisabled = MdmPolicy.isFeatureFlagDisabled(ManagedConfigManager.getRestrictionsManager());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes asynchronously, and the value is recorded even when the download is
        // skipped.
        preferences.edit().putBoolean("UnleashDisabledFromMDM", isDisabled).apply();

        if(!isDisabled)
            refreshFlags(context, storeAddress);
    }

}
