/*
 * Connects the app to the device management hub app, which owns its app-management state. The
 * singleton is built from an app-info Bundle fetched through SecureHubBridge, and
 * applyBundle/applyAppInfo copy that Bundle into static fields: client properties, parsed
 * policies, security group and server type. Analytics starts only when the Bundle carries a client
 * ID, the device does not look like it is in the EU, and the DISABLE_GA property is not true. Most
 * other calls delegate to the bridge, to MamClientAuthActivity with a callback Messenger, or to
 * VpnTunnelConfiguration. Enrollment and unenrollment are never done here; both always report
 * failure.
 */
package com.pelvaro.sdk.appcore.mdx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.dispatch.CallbackDispatcher;
import com.pelvaro.sdk.appcore.dispatch.DeviceIdentity;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds most state in statics, so every instance reads and writes the same properties, policies,
 * security group and server type; only appState belongs to each instance.
 */
public class SecureHubMamClient implements IMamClient {
    private static final Logger LOGGER = Logger.getLogger("SecureHubMamClient");
    private static SecureHubMamClient instance;
    private static String analyticsClientId;
    public static Map<String, String> clientProperties = new HashMap<>();
    /**
     * A single worker thread, so client-property refreshes run one at a time, in the order they
     * were requested.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Starts empty and changes only when parsed policies hold a SecurityGroup value; the
     * dictionary calls and the feature-flag lookup use it to pick their scope.
     */
    private static String securityGroup = "";
    /**
     * Stays "INVALID" until a Bundle supplies ServerType, so isXMMDMOnly is false until then.
     */
    private static String serverType = "INVALID";
    private static Policies policies = new Policies();
    /**
     * Holds upper-case ISO codes; every lookup upper-cases its input first, so a SIM code "de"
     * matches "DE".
     */
    private static final List<String> euCountryCodes = Arrays.asList("AT", "BE", "BG", "CH", "CY", "CZ", "DE", "DK",
            "EE", "EL", "GR", "ES", "FI", "FR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO",
            "PL", "PT", "RO", "SE", "SI", "SK", "UK", "GB");
    /**
     * Matched exactly against the default TimeZone ID, so case and spelling must equal the
     * platform's IDs.
     */
    private static final List<String> euTimeZones = Arrays.asList(
            "Europe/Amsterdam", "Europe/Andorra", "Europe/Athens", "Europe/Belfast", "Europe/Berlin", "Europe/Bratislava", "Europe/Brussels", "Europe/Bucharest", "Europe/Budapest", "Europe/Busingen",
            "Europe/Copenhagen", "Europe/Dublin", "Europe/Gibraltar", "Europe/Helsinki", "Europe/Isle_of_Man", "Europe/Istanbul", "Europe/Jersey", "Europe/Lisbon", "Europe/Ljubljana",
            "Europe/London", "Europe/Luxembourg", "Europe/Madrid", "Europe/Malta", "Europe/Mariehamn", "Europe/Monaco", "Europe/Oslo",
            "Europe/Paris", "Europe/Prague", "Europe/Riga", "Europe/Rome", "Europe/Sofia", "Europe/Stockholm", "Europe/Tallinn",
            "Europe/Vaduz", "Europe/Vatican", "Europe/Vienna", "Europe/Vilnius", "Europe/Warsaw", "Europe/Zagreb", "Europe/Zurich");

    static Object pendingLock = null;
    static Object pendingState = null;

    /**
     * Per-instance application and subscription state, filled by applyAppInfo; isManaging and
     * syncState read it.
     */
    private AppState appState = new AppState();

    /**
     * Each operation passes the securityGroup value read at call time, so a policy update that
     * changes the group moves later dictionary calls to the new scope.
     */
    static IMdxDictionary dictionaryApis = new IMdxDictionary() {
        @Override
        public boolean deleteDictionary(Context context, String name) {
            return DictionaryStore.deleteDictionary(context, name, securityGroup);
        }

        @Override
        public boolean editDictionary(Context context, Object pendingObject) {
            return DictionaryStore.editDictionary(context, pendingObject, securityGroup);
        }

        @Override
        public Object readDictionary(Context context, String name) {
            return DictionaryStore.readDictionary(context, name, securityGroup);
        }

        @Override
        public boolean saveDictionary(Context context, Object pendingObject) {
            return DictionaryStore.saveDictionary(context, pendingObject, securityGroup);
        }

        // The notify calls pass null as the second argument, unlike the read, save, edit and
        // delete calls.
        @Override
        public boolean startNotifyDictionary(Context context, String name, Messenger messenger) {
            return DictionaryStore.startNotifyDictionary(context, null, name, securityGroup, messenger);
        }

        @Override
        public boolean stopNotifyDictionary(Context context, String name) {
            return DictionaryStore.stopNotifyDictionary(context, null, name, securityGroup);
        }
    };

    /**
     * Defaults to MissingSubscription when the key is absent or its value is null. AVAILABLE maps
     * to notSubscribed and SUBSCRIBED to subscribed; any other hub value counts as denied, which
     * makes isManaging return false.
     */
    protected static AppState.AppSubscriptionState parseSubscriptionState(Bundle bundle) {
        AppState.AppSubscriptionState result = AppState.AppSubscriptionState.MissingSubscription;
        if (bundle.containsKey("SubscriptionState")) {
            MAMAppInfo.SubscriptionState subscriptionState = (MAMAppInfo.SubscriptionState) bundle.getSerializable("SubscriptionState");
            if (subscriptionState != null) {
                switch (subscriptionState) {
                    case AVAILABLE:
                        result = AppState.AppSubscriptionState.notSubscribed;
                        break;
                    case SUBSCRIBED:
                        result = AppState.AppSubscriptionState.subscribed;
                        break;
                    default:
                        result = AppState.AppSubscriptionState.denied;
                        break;
                }
            }
        }
        return result;
    }



    /**
     * Both Disabled and ServicesDisabled become DISABLED. A missing key, a null value or any enum
     * value not listed stays UNKNOWN.
     */
    protected static AppState.ApplicationState parseApplicationState(Bundle bundle) {
        AppState.ApplicationState result = AppState.ApplicationState.UNKNOWN;
        if (bundle.containsKey("AppState")) {
            MAMAppInfo.AppState appState = (MAMAppInfo.AppState) bundle.getSerializable("AppState");
            if (appState != null) {
                switch (appState) {
                    case Disabled:
                        result = AppState.ApplicationState.DISABLED;
                        break;
                    case Enable:
                        result = AppState.ApplicationState.ENABLED;
                        break;
                    case ServicesDisabled:
                        result = AppState.ApplicationState.DISABLED;
                        break;
                    case NotFound:
                        result = AppState.ApplicationState.NOT_FOUND;
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * The EU check runs first, so on a device judged to be in the EU the DISABLE_GA property is
     * never read. The truncated ID goes to both the analytics API and AnalyticsHelper, so the two
     * stay in step.
     */
    protected static void initializeAnalytics(Context context, String clientId) {
        LOGGER.enter("initializeAnalytics");
        if (isUserInEU(context)) {
            LOGGER.info("Google Analytics is disabled by user in EU.");
        } else {
            if (!isAnalyticsDisabledByProperty()) {
                LOGGER.info("Initializing Google Analytics with clientId=" + clientId);
                String clientIdTrunc = truncateClientId(clientId);
                GoogleAnalyticsAPI.initialize(context, clientIdTrunc);
                AnalyticsHelper.setClientId(clientIdTrunc);
                AnalyticsHelper.setInstance(context, AnalyticsProvider.GOOGLE_ANALYTICS);
            } else {
                LOGGER.info("Google Analytics is disabled by client property: DISABLE_GA");
            }
        }
        LOGGER.exit("initializeAnalytics");
    }

    /**
     * Truncates the clientId returned from Secure Hub to at most 36 characters for Google Analytics.
     * @param clientId
     * @return clientId truncated to at most 36 characters
     */
    public static String truncateClientId(String clientId) {
        // A 40-character ID keeps its first 36 characters; an ID of 36 or fewer characters, or
        // null, is returned unchanged.
        return ((clientId != null) && (clientId.length() > 36)) ? clientId.substring(0, 36) : clientId;
    }

    /**
     * Returns the ID of the device's default TimeZone.
     * @return the time zone ID, e.g. Europe/Paris.
     */
    private static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Returns the device's country based on the device's locale.
     * @return two character iso country code, or an empty string for GB.
     */
    private static String getUserCountryFromLocale() {
        // Because GB becomes an empty string, the locale alone never matches; a UK device is still
        // caught by network, SIM or a Europe/London time zone.
        Locale locale = Locale.getDefault();
        String country = "";
        // GB from the locale is skipped; the other checks decide for it.
        if (!locale.getCountry().equalsIgnoreCase("GB"))
            country = locale.getCountry();
        else
            LOGGER.debug1("Skipping GB.");
        return country;
    }

    /**
     * Returns the device's country based on the device's SIM.
     * @return two character iso country code.
     */
    private static String getSimCountry(TelephonyManager telMgr) {
        // An empty or null SIM code becomes "", which matches no entry in the EU list.
        String simCountryIso = telMgr.getSimCountryIso();
        if (!TextUtils.isEmpty(simCountryIso))
            return simCountryIso;

        LOGGER.debug1("Could not get user country by Sim.");
        return "";
    }

    /**
     * Returns the device's country based on the device's network.
     * @return two character iso country code.
     */
    private static String getNetworkCountry(TelephonyManager telMgr) {
        // The network country is used only on GSM phones; CDMA or no-phone devices fall back to
        // "", because their network country is left unread here.
        int phoneType = telMgr.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            String networkCountryIso = telMgr.getNetworkCountryIso();
            if (!TextUtils.isEmpty(networkCountryIso))
                return networkCountryIso;
        }
        LOGGER.debug1("Could not get user country by network.");
        return "";
    }

    /**
     * Returns true if this device is running in an EU country (including the UK) as determined by
     * Settings - Network operator, Settings - SIM, locale, or time zone.
     * @param context The ApplicationContext.
     * @return true if the device is in an EU country or has an EU timezone.
     */

    public static boolean isUserInEU(Context context) {
        boolean isUserInEU = false;
        // The TelephonyManager can be null, for example on devices with no telephony service; then
        // only locale and time zone decide.
        TelephonyManager telMgr = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            LOGGER.debug1("Could get TelephonyManager by context");
            // Network is checked before SIM, and the || stops at the first match.
            isUserInEU = (euCountryCodes.contains(getNetworkCountry(telMgr).toUpperCase()) ||
                          euCountryCodes.contains(getSimCountry(telMgr).toUpperCase()));
        }

        // Any single source is enough: a device with a US SIM but the Europe/Paris time zone still
        // counts as EU.
        isUserInEU = isUserInEU || euCountryCodes.contains(getUserCountryFromLocale().toUpperCase()) ||
                                   euTimeZones.contains(getTimeZoneId());
        LOGGER.info("isUserInEU: " + isUserInEU);
        return isUserInEU;
    }

    /**
     * Returns true if the client property DISABLE_GA is present and has a string trimmed value of true.
     * @return true if the client property DISABLE_GA is present and has a string trimmed value of true.
     */
    protected static boolean isAnalyticsDisabledByProperty() {
        boolean isDisabled = false;
        // A null map, a missing key or a null value all leave analytics enabled.
        if ((clientProperties != null) && clientProperties.containsKey("DISABLE_GA")) {
            String disableGA = clientProperties.get("DISABLE_GA");
            if (disableGA != null)
                isDisabled = Boolean.parseBoolean(disableGA.trim());
        }
        return isDisabled;
    }

    /**
     * Each of these cursor queries sends the caller's package name as "pkgName"; the returned
     * Cursor is handed on as-is, so the caller must close it.
     */
    public static Cursor getAccountInfoCursor(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", context.getPackageName());
        return SecureHubBridge.queryWithParams(context, "accountInfo", params, null);
    }

    public static Cursor getMdmPoliciesCursor(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", context.getPackageName());
        return SecureHubBridge.queryWithParams(context, "mdmPoliciesXML", params, null);
    }

    public static Cursor getUeVaultCursor(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", context.getPackageName());
        return SecureHubBridge.queryWithParams(context, "ueVaultStatus", params, null);
    }

    /**
     * Adds the requested pinning version, as "certPinningVersion", to the package name.
     */
    public static Cursor getPinnedPublicKeysCursor(Context context, String ver) {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", context.getPackageName());
        params.put("certPinningVersion", ver);
        return SecureHubBridge.queryWithParams(context, "getPinnedPublicKeys", params, null);
    }

    public static Cursor getPinningRequiredCursor(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", context.getPackageName());
        return SecureHubBridge.queryWithParams(context, "isPinningRequired", params, null);
    }

    /**
     * Adds the target URL to the query so the token is requested for that URL.
     */
    public static Cursor getDataSAMLTokenXML(Context context, String targetUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", context.getPackageName());
        params.put("targetUrl", targetUrl);
        return SecureHubBridge.queryWithParams(context, "dataSAMLToken", params, null);
    }

    /**
     * Booleans go to the bridge as string key/value pairs: clearCertCache(ctx, true, false) sends
     * dirScanRequired="true" and forceUpdate="false".
     */
    public static boolean clearCertCache(Context context, boolean dirScanRequired, boolean forceUpdate) {
        return SecureHubBridge.getFlag(context, "clearCertCache", "dirScanRequired", String.valueOf(dirScanRequired), "forceUpdate", String.valueOf(forceUpdate));
    }

    public static boolean isAppCertAvailable(Context context, boolean fromStorefront) {
        return SecureHubBridge.getFlag(context, "isAppCertAvailable", "fromStorefront", String.valueOf(fromStorefront));
    }

    public static boolean createWorxHomeLogonNotification(Context context) {
        return SecureHubBridge.getFlag(context, "logonNotification");
    }

    /** True when SecureHub manages the device only (server type MDM), with no app management. */
    public static synchronized boolean isXMMDMOnly() {
        // Compares without case, so "mdm" also counts; the default "INVALID" gives false.
        return "MDM".equalsIgnoreCase(serverType);
    }

    public static boolean isBridgeAvailable() {
        return SecureHubBridge.isAvailable();
    }

    public static Cursor queryCursor(Context context, String param) {
        return SecureHubBridge.queryProvider(context, param);
    }

    /**
     * Asks for app info keyed by this app's package name; syncState instead keys by the stored app
     * resource ID.
     */
    public static Bundle getAppInfoBundle(Context context) {
        return SecureHubBridge.getBundle(context, false, context.getPackageName());
    }

    public static Bundle getShareFileConnectorBackground(Context context) {
        final String methodName = "getShareFileConnectorBackground";
        LOGGER.enter(methodName);
        Bundle result = SecureHubBridge.getShareFileConnectorBundle(context);
        LOGGER.exit(methodName, result);
        return result;
    }

    public static void handleIntent(Activity activity, Intent intent) {
        SecureHubBridge.handleIntent(activity, intent);
    }

    /**
     * Opens the hub's auth activity with the GetShareFileConnector extra; the result comes back to
     * the activity's onActivityResult under requestCode.
     */
    public static boolean startShareFileConnectorActivity(Activity context, int requestCode) {
        String packageName = AppUtils.getSHPackageName();
        String className = AppUtils.getSHAuthActivityClassName();
        Intent intent = new Intent().setClassName(packageName, className).putExtra("GetShareFileConnector", true);
        // With a null activity nothing is started, yet the method still returns true.
        if (context != null) {
            context.startActivityForResult(intent, requestCode);
        }
        return true;
    }

    /**
     * These support checks ignore their arguments and give fixed answers: supported true,
     * not-supported false.
     */
    public static boolean isSupported(Context context) {
        return true;
    }

    public static boolean isSupported(Context applicationContext, boolean showDialog) {
        return true;
    }

    public static boolean isNotSupported(Context context, boolean throwException, boolean showDialog) {
        return false;
    }

    /**
     * The first call creates and caches the singleton; later calls return it without contacting
     * the hub again.
     */
    public static synchronized IMamClient getInstance(Context context) {
        if (instance == null) {
            instance = new SecureHubMamClient();
            Bundle bundle = SecureHubBridge.getBundle(context, false, context.getPackageName());
            if (bundle != null) {
                instance.applyBundle(context, bundle);
            } else {
                LOGGER.error("Failed to get AppInfo Bundle from SecureHub for " + context.getPackageName());
            }
        }
        return instance;
    }

    protected SecureHubMamClient() {

    }

    /**
     * Fields missing from the Bundle keep their previous values instead of being cleared, so
     * applying a partial Bundle only overwrites what it carries.
     */
    public synchronized void applyAppInfo(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // Properties go first, so the DISABLE_GA check in applyBundle sees the properties from
        // this same Bundle.
        if (!loadClientProperties(bundle)) {
            LOGGER.warning("Did not obtain clientProperties from initial AppInfo Bundle");
        }

        // The current value is the default, so a Bundle without the key keeps the earlier ID.
        analyticsClientId = bundle.getString("analyticsClientId", analyticsClientId);
        appState.setApplicationState(parseApplicationState(bundle));
        appState.setAppSubscriptionState(parseSubscriptionState(bundle));
        if (bundle.containsKey("appResourceId")) {
            appState.setAppResourceId(bundle.getString("appResourceId"));
        }

        // An absent or empty policy string keeps the previous Policies object and security group.
        String policyString = bundle.getString("Policies");
        if (policyString == null || policyString.length() == 0) {
            LOGGER.warning("Got AppInfo Bundle from SecureHub but no policies!");
        } else {
            // A fresh Policies object replaces the old one rather than merging into it, so
            // policies missing from the new string are dropped.
            policies = new Policies();
            policies.parse(policyString);
            String securityGroupValue = policies.getPolicyValue("SecurityGroup");
            if (securityGroupValue != null) {
                securityGroup = securityGroupValue;
            }
        }

        // Uses the current value as the default, like analyticsClientId.
        serverType = bundle.getString("ServerType", serverType);
    }

    /**
     * Unlike getInstance, this replaces the cached singleton, but only when the hub is installed
     * and its Bundle has non-empty Policies. Otherwise the existing instance, possibly null, is
     * returned unchanged.
     */
    public static synchronized IMamClient loadFromSecureHub(Context context) {
        if (AppUtils.isSHInstalled(context)) {
            LOGGER.debug1("SecureHub found.");
            Bundle bundle = SecureHubMamClient.getAppInfoBundle(context);
            if (bundle != null) {
                String policyString = bundle.getString("Policies");
                if (!TextUtils.isEmpty(policyString)) {
                    instance = new SecureHubMamClient();
                    instance.applyBundle(context, bundle);
                } else {
                    LOGGER.error("Failed to get Policies from SecureHub for " + context.getPackageName());
                }
            } else {
                LOGGER.error("Failed to get AppInfo Bundle from SecureHub for " + context.getPackageName());
            }
        } else {
            LOGGER.debug1("SecureHub not found.");
        }
        return instance;
    }

    /**
     * These static getters lock on the class, while applyAppInfo locks on the instance.
     */
    public static synchronized Policies getPolicies() {
        return policies;
    }

    public static synchronized String getServerType() {
        return serverType;
    }

    public static synchronized SecureHubMamClient currentInstance() {
        return instance;
    }

    /**
     * Returns false and keeps the old map when the Bundle has no ClientProperties entry; an empty
     * nested Bundle still replaces the map with an empty one and returns true.
     */
    protected static boolean loadClientProperties(Bundle bundle) {
        boolean hasClientProperties = false;
        Bundle props = bundle.getBundle("ClientProperties");
        if (props != null) {
            Map<String, String> tempClientProperties = new HashMap<>();
            Set<String> keys = props.keySet();
            for (String propertyKey : keys) {
                // getString gives null for a value that is not a String, so such keys are stored
                // with a null value.
                String propertyValue = props.getString(propertyKey);
                tempClientProperties.put(propertyKey, propertyValue);
            }
            // The filled map replaces the old one in a single assignment
            clientProperties = tempClientProperties;
            hasClientProperties = true;
        }
        return hasClientProperties;
    }



    /**
     * Runs the callback on the caller's thread, right away.
     */
    private static void failAuthInBackground(MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        results.mamSdkException = new MamSdkException("Failed to start auth Activity, app is in background");
        callback.onFailure(results);
    }


    private static void failUnenroll(MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        results.mamSdkException = new MamSdkException("MAM UnEnrollment not supported, must unenroll through SecureHub");
        callback.onFailure(results);
    }


    /**
     * Runs on the executor thread, so the callback fires there, not on the thread that called
     * refreshClientProperties.
     */
    private static void refreshProperties(Context context, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        Bundle bundle = getAppInfoBundle(context);
        // A null Bundle and a Bundle without ClientProperties both end in the same failure
        // message.
        if (bundle != null && loadClientProperties(bundle)) {
            callback.onSuccess(results);
        } else {
            results.mamSdkException = new MamSdkException("Failed to obtain client properties from AppInfo Bundle");
            callback.onFailure(results);
        }
    }


    /**
     * Order matters: applyAppInfo must run first so the properties and the static policies are
     * current before the DISABLE_GA check and before the policies are written to the config store.
     */
    protected void applyBundle(Context context, Bundle bundle) {
        applyAppInfo(bundle);
        // Reads the ID straight from this Bundle, not the saved field, so a Bundle without its own
        // ID does not start analytics again.
        String clientId = bundle.getString("analyticsClientId");
        if (clientId != null && clientId.length() > 0) {
            initializeAnalytics(context, clientId);
        }
        ConfigAPI.getInstance().putPolicies(context, policies);
    }

    @Override
    public String authEventFilter(String authEvent) {
        return authEvent;
    }

    @Override
    public MamSdkResults authenticateToGateway(Context context, MamSdkCallback callback) {
        MamClientAuthHandler handler = new MamClientAuthHandler(callback);

        // The four flags passed here are all false; refreshResources, refreshPolicies and
        // refreshDeviceState each set a different one.
        if (!MamClientAuthActivity.startActivityForSecureHubAuth(context, new Messenger(handler), false, false, false, false) ) {
           failAuthInBackground(callback);
        }
        return null;
    }

    @Override
    public void enroll(Context context, Handler handler, String accountID, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        results.mamSdkException = new MamSdkException("MAM Enrollment not supported, must enroll through SecureHub");
        CallbackDispatcher.dispatch(handler, callback, results);
    }

    @Override
    public List<String> getAGFQDNList(Context context) {
        return SecureHubBridge.getAgFqdns(context);
    }

    @Override
    public Bundle getCert(Context context, boolean fromStorefront) {
        return SecureHubBridge.getCertBundle(context, fromStorefront);
    }

    @Override
    public Map<String, String> getClientProperties() {
        return clientProperties;
    }

    @Override
    public MamState.MAMClientType getClientType() {
        return MamState.MAMClientType.SECURE_HUB;
    }

    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionaryApis;
    }

    @Override
    public Bundle getFeatureFlagsIdentityBundle(Context context) {
        final String USER_DICTIONARY = "MDXUserDictionary";
        Bundle bundle = null;

        //
        // Get the bundle from the secure user dictionary
        //
        bundle = DictionaryStore.getDictionaryBundle(context, USER_DICTIONARY, securityGroup);

        //
        // If we get null, then build it from our identity data
        if (bundle == null) {
            bundle = DeviceIdentity.getIdentityBundle(context);
        }

        return bundle;
    }


    @Override
    public Bundle getTranslatedUrl(Context context, String fqdn, boolean isHttps, boolean isWInternal) {
        return SecureHubBridge.getTranslatedUrlBundle(context, fqdn, isHttps, isWInternal);
    }


    /**
     * This API is exposed to be used by application components that have to read the tunnel configuration.
     *
     * Loads the tunnel configuration and refreshes it if it has not yet loaded.
     *
     * @param applicationContext    The application context
     * @return                      The tunnel configuration object
     * @throws MamSdkException      The method may throw an exception
     */
    @Override
    public TunnelConfiguration getTunnelConfiguration(Context applicationContext) throws MamSdkException {
        VpnTunnelConfiguration vpnTunnelConfiguration = VpnTunnelConfiguration.getInstance(applicationContext);
        vpnTunnelConfiguration.setVpnSdkMode(vpnTunnelConfiguration.getVpnSdkModeFromProperties(this.getClientProperties()));

        // Refreshes only when the shared configuration has not yet loaded; later calls reuse the
        // loaded data.
        if (!vpnTunnelConfiguration.isLoaded()) {
            vpnTunnelConfiguration = (VpnTunnelConfiguration)this.refreshTunnelConfiguration(applicationContext);
        }

        return vpnTunnelConfiguration;
    }


    @Override
    public String getUserName(Context context) {
        return SecureHubBridge.getUserName(context);
    }


    /**
     * This method is responsible to check if the MAM is managing the application, which is important to understand what actions/capabilities
     * it has regarding the MAM
     * @return true unless the subscription of the application is denied
     */
    @Override
    public boolean isManaging() {
        // MissingSubscription, notSubscribed and subscribed all count as managing; only denied
        // returns false.
        return this.appState.getAppSubscriptionState() != AppState.AppSubscriptionState.denied;
    }


    /**
     * This API is exposed to be used by application components that have to read the tunnel configuration.
     *
     * @param context               The application context
     * @return                      The tunnel configuration object
     */
    @Override
    public VpnTunnelConfiguration loadTunnelConfiguration(Context context) {
        // Sets the mode on the shared instance and returns it without checking whether it has
        // loaded.
        VpnTunnelConfiguration vpnTunnelConfiguration = VpnTunnelConfiguration.getInstance(context);
        vpnTunnelConfiguration.setVpnSdkMode(vpnTunnelConfiguration.getVpnSdkModeFromProperties(this.getClientProperties()));

        return VpnTunnelConfiguration.getInstance(context);
    }


    @Override
    public void login(Context applicationContext, Messenger responseMessenger) throws MamSdkException {
        if (!MamClientAuthActivity.startActivityForSecureHubAuth(applicationContext, responseMessenger, false, true, false, false)) {
            LOGGER.critical("Failed to login, app is in background");
        }
    }

    @Override
    public void refreshClientProperties(final Context context, final MamSdkCallback callback) {
        // Returns at once; the work and the callback run later on the single worker thread.
        executor.execute(() -> refreshProperties(context, callback));
    }

    @Override
    public void refreshDeviceState(Context context, MamSdkCallback callback) {
        // Requests the auth activity with only the third flag set; when it cannot start, failure
        // is reported at once.
        MamClientAuthHandler handler = new MamClientAuthHandler(callback);
        if (!MamClientAuthActivity.startActivityForSecureHubAuth(context, new Messenger(handler), false, false, true, false)) {
            failAuthInBackground(callback);
        }
    }

    @Override
    public void refreshPolicies(Context context, MamSdkCallback callback) throws MamSdkException {
        MamClientAuthHandler handler = new MamClientAuthHandler(callback);
        // Uses the same flag set as login, but replies through a handler that wraps the callback.
        if (!MamClientAuthActivity.startActivityForSecureHubAuth(context, new Messenger(handler), false, true, false, false)) {
            failAuthInBackground(callback);
        }
    }

    @Override
    public void refreshResources(Context context, MamSdkCallback callback) throws MamSdkException {
        MamClientAuthHandler handler = new MamClientAuthHandler(callback);
        // Only the first flag is set for a resource refresh.
        if (!MamClientAuthActivity.startActivityForSecureHubAuth(context, new Messenger(handler), true, false, false, false)) {
            failAuthInBackground(callback);
        }
    }

    @Override
    public void refreshSTATicket(Context context, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        results.staTicket = SecureHubBridge.getStaTicket(context);
        if (TextUtils.isEmpty(results.staTicket)) {
            callback.onFailure(results);
        } else {
            callback.onSuccess(results);
        }
    }


    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        // The mode is set after the refresh, so the returned configuration always carries the mode
        // from the current properties.
        VpnTunnelConfiguration vpnTunnelConfiguration = VpnTunnelConfiguration.getInstance(context);
        vpnTunnelConfiguration.refreshTunnelConfiguration(context);
        vpnTunnelConfiguration.setVpnSdkMode(vpnTunnelConfiguration.getVpnSdkModeFromProperties(this.getClientProperties()));

        return vpnTunnelConfiguration;
    }

    @Override
    public Bundle revokeCert(Context context, boolean fromStorefront, String revokedCert) {
        return SecureHubBridge.revokeCertBundle(context, fromStorefront, revokedCert);
    }


    /**
     * Does nothing for the SecureHub client.
     *
     * @param context                       The application context
     * @param tunnelConfiguration
     */
    @Override
    public void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration) {
    }



    @Override
    public boolean startSTATicketActivityForResult(Activity context, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(AppUtils.getSHPackageName(), AppUtils.getSHAuthActivityClassName());
        intent.putExtra("GetSTATicket", true);
        context.startActivityForResult(intent, requestCode);
        return true;
    }

    @Override
    public boolean syncState(Context context) {
        boolean result = false;
        // Keys the request by the resource ID saved from an earlier Bundle, so it relies on a
        // Bundle that carried appResourceId having been applied before.
        Bundle bundle = SecureHubBridge.getBundle(context, false, this.appState.getAppResourceId());
        if (bundle != null) {
            // Applies the data to the cached singleton, which is the instance loadFromSecureHub
            // may have replaced, not necessarily this object.
            currentInstance().applyAppInfo(bundle);
            result = true;
        }
        return result;
    }


    @Override
    public void unenroll(Context context, Handler handler, MamSdkCallback callback) {
        // With no handler the failure is reported on the calling thread; otherwise it is posted to
        // the handler's thread and arrives later.
        if (handler == null) {
            MamSdkResults results = new MamSdkResults();
            results.mamSdkException = new MamSdkException("MAM UnEnrollment not supported, must unenroll through SecureHub");
            callback.onFailure(results);
        } else {
            handler.post(() -> failUnenroll(callback));
        }
    }




}
