package com.pelvaro.sdk.appcore.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.GatewayConfiguration;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MamSdk provides access to the APIs in the SDK
 */
public class MamSdk {

    private final static Logger log = Logger.getLogger("MamSdk");

    private static MamSdk instance;
    private static Context appContext;
    private MamAdmin authenticator;
    /**
     * Static and set on every construction; true for callers whose package does not start with
     * "com.pelvaro.".
     */
    private static boolean restricted;
    private static String packageName;

    /**
     * Maps each caller callback to the wrapper registered with AuthSDK, so unregistering removes
     * the same wrapper object.
     */
    private final Map<MamSdkEvent.EventCallback, AuthSDK.EventCallback> eventCallbacks = new HashMap<>();

    /**
     * To setup application context provided by Android system.
     * @param context Application Context
     */
    public static synchronized void initialize(Context context) {
        Context context1 = context.getApplicationContext();
        CoreSdk.initialize(context1);
        MamAdmin.initialize(context1);
        logVersion();
    }

    /**
     * To get user name.
     * @return user name
     */
    public String getUserName() {
        return authenticator.getArgsUserName();
    }

    /**
     * Throws MamSdkException for a null context or a missing application context, and stores the
     * result in the static appContext.
     */
    private static Context requireAppContext(Context context) {
        if (context == null) {
            throw new MamSdkException(new IllegalArgumentException("Null Context"));
        }

        Context appCtx = context;
        if (!(appCtx instanceof Application)) {
            appCtx = appCtx.getApplicationContext();
            if (appCtx == null) {
                throw new MamSdkException(new IllegalArgumentException("Failed to get Application Context"));
            }
        }

        appContext = appCtx;
        return appCtx;
    }

    /**
     * To setup application context provided by Android system and set the authentication dependency.
     * @param context Application Context
     * @param authDependency Authentication Dependency, ignored if null.
     */
    public static synchronized void initialize(Context context, IAMLClientDependency authDependency) {
        Context context1 = context.getApplicationContext();
        CoreSdk.initialize(context1);
        MamAdmin.initialize(context1);
        if (authDependency != null) {
            MamAdmin.setAuthClientDependency(authDependency);
        }
        logVersion();
    }

    /**
     * To get user name.
     * @param context Application Context
     * @return userName
     */
    public String getUserName(Context context) {
        return authenticator.getUserName(context);
    }

    private static void logVersion() {
        log.info("AppCoreSDK: " + getVersionInfo());
    }

    /**
     * Events filtered out (null) are not delivered to the callback.
     */
    private void dispatchEvent(MamSdkEvent.EventCallback callback, String event) {
        String evt = authenticator.filterAuthEvent(event);
        if (evt != null) {
            callback.onEvent(evt);
        }
    }

    /**
     * Forwards filtered auth events to CoreSdk under the "auth" channel; filtered-out events are
     * dropped.
     */
    protected void onAuthEvent(String event) {
        String evt = authenticator.filterAuthEvent(event);
        if (evt != null) {
            CoreSdk.notifyEvent("auth", evt);
        }
    }

    /**
     * Restricted callers receive onFailure with an IllegalStateException; the return value tells
     * the caller to stop.
     */
    private static boolean rejectIfRestricted(MamSdkCallback callback) {
        if (restricted) {
            log.warning("restricted API");
            MamSdkResults mamSdkResults = new MamSdkResults();
            mamSdkResults.mamSdkException = new MamSdkException(new IllegalStateException(packageName
                    + " not allowed to make this call"));
            callback.onFailure(mamSdkResults);
        }
        return restricted;
    }

    private MamSdk(Context context, MamSdkArgs args) {
        authenticator = MamAdmin.getInstance(context, args);
        // Assigns packageName and restricted in one step, so both reflect the most recently
        // constructed instance.
        restricted = !(packageName = context.getPackageName()).startsWith("com.pelvaro.");
        MdxWorx.setMamSdk(this);
        logVersion();

        // Registered once per instance; there is no matching unregister for this callback.
        AuthSDK.registerEventCallback(this::onAuthEvent);
    }

    /**
     * To get type of agent.
     * @return MAMClientType
     */
    public static String getAgent() {
        MamSdk instance1 = instance;
        if (instance1 != null) {
            return instance1.getMamClientType().name();
        }
        return "Uninitialized";
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * To initialize and get instance based on MamAdmin object.
     * @param context Application Context from Android system.
     * @param mamSdkArgs MamSdkArgs
     */
    public static synchronized MamSdk getInstance(Context context, MamSdkArgs mamSdkArgs) {
        // Only the first call creates the instance; later args and contexts are ignored while an
        // instance exists.
        log.enter("getInstance");
        if (instance == null) {
            appContext = requireAppContext(context);
            CoreSdk.initialize(appContext);
            instance = new MamSdk(appContext, mamSdkArgs);
        }
        log.exit("getInstance");
        return instance;
    }

    /**
     * To get version info.
     * @return SDK version and build type
     */
    public static String getVersionInfo() {
        return "Release_25.4.0-2 (release)";
    }

    /**
     * To set the Intune provider.
     */
    public static void initIntuneClient(IntuneProvider intuneClient){
        com.pelvaro.sdk.appcore.tunnel.IntuneMamClient.setProvider(intuneClient);
    }

    /**
     * Replacing or clearing the instance allows getInstance to construct a new one.
     */
    public static synchronized void setInstance(MamSdk instance) {
        MamSdk.instance = instance;
    }

    /**
     * To Enroll in MAM server.
     * @param context Application Context from Android system.
     */
    public void enroll(Context context, Handler handler, MamSdkCallback mamSdkCallback) {
        if (!rejectIfRestricted(mamSdkCallback)) {
            authenticator.enroll(context, handler, mamSdkCallback);
        }
    }

    /**
     * @return list of gateway FQDNs.
     */
    public List<String> getAGFQDNList(Context context) {
        return authenticator.getAgFqdnList(context);
    }

    /**
     * To retrieve CEM Server FQDN.
     * @return CEMServer address
     */
    public String getCEMServerFQDN() {

        return authenticator.getCemServerFQDN();
    }

    /**
     * To get Cert.
     * @param context Application Context from Android system.
     * @return Cert
     */
    public Bundle getCert(Context context, boolean refresh) {

        return authenticator.getCert(context, refresh);
    }

    /**
     *
     * @return Client Properties
     */
    public Map<String, String> getClientProperties() {

        return authenticator.getClientProperties();
    }

    /**
     *
     * @param key property key
     * @return Client Property with key `key`
     */
    public String getClientPropertyForKey(String key) {

        // Throws NullPointerException if getClientProperties returns null.
        return getClientProperties().get(key);
    }

    /**
     *  To access ConfigAPI.
     * @return ConfigAPI
     */
    public ConfigAPI getConfigAPI() {
        return ConfigAPI.getInstance();
    }

    /**
     * To Access CryptoAPI.
     * @param cryptoType crypto type
     * @return CryptoAPI
     */
    public CryptoAPI getCryptoAPI(CryptoAPI.CryptoType cryptoType) {

        // Uses the static appContext, which stays null until getInstance or requireAppContext has
        // run.
        return CryptoAPI.getInstance(appContext, cryptoType);
    }

    /**
     * To get gateway configuration.
     * @return GatewayConfiguration
     */
    public GatewayConfiguration getGatewayConfiguration() {
        return authenticator.getGatewayConfiguration();
    }

    /**
     * To get LDAP email.
     * @return LDAP email
     */
    public String getLdapEmailId() {
        return authenticator.mamClient.getLdapEmail();
    }

    /**
     * To get LDAP Id
     * @return LDAP user id
     */
    public String getLdapUserId() {
        return authenticator.mamClient.getLdapUserId(appContext);
    }

    /**
     * To access LoggerAPI.
     * @param name Logger name
     * @return Logger
     */
    public Logger getLogger(final String name) {
        return Logger.getLogger(name);
    }

    /**
     * To get type of agent.
     * @return MAMClientType
     */
    public MamState.MAMClientType getMamClientType() {

        return authenticator.getClientType();
    }

    /**
     * To get policies.
     * @return Policies
     */
    public Policies getPolicies() {
        Policies policies = authenticator.getPolicies();
        log.exit("getPolicies", policies);
        return policies;
    }

    /**
     * To get Resources.
     * @return Resources List
     */
    public List<Resource> getResources() {
        return authenticator.getResources();
    }

    /**
     * To get STA ticket value.
     *  @return STA ticket value.
     */
    public String getSTATicket() {
        return authenticator.getStaTicket();
    }

    /**
     * To access SecureStorageAPI.
     * @return SecureStorageAPI.
     */
    public SecureStorageAPI getSecureStorageAPI() {

        return SecureStorageAPI.getInstance();
    }

    /**
     * To get translated url as per MAM.
     * @param context Application Context from Android system.
     * @param url String
     * @return Translated Url
     */
    public Bundle getTranslatedUrl(Context context, String url, boolean remove, boolean refresh) {
        return authenticator.getTranslatedUrl(context, url, remove, refresh);
    }

    /**
     * To get gateway related tunnel configuration.
     *
     * @return TunnelConfiguration
     */
    public TunnelConfiguration getTunnelConfiguration() {
        return authenticator.getTunnelConfiguration();
    }

    /**
     * To check App status
     * @return true if app is locked else false
     */
    public boolean isAppLocked() {
        return authenticator.isAppLocked();
    }

    /**
     * Check if customer environment is US Gov variant.
     * @return true : U.S. Government
     */
    public boolean isCustomerUsGovt() {
        // Exact, case-sensitive match on the "customer.environment" property.
        return ("us_government".equals(getClientProperties().get("customer.environment")));
    }

    /**
     * To check value of MAM enrolled flag
     * @return true if it is enrolled else false
     */
    public boolean isMAMEnrolled() {
        return authenticator.isMamEnrolled();
    }

    /**
     * check if application is managed
     * @return true or not
     */
    public boolean isManaged() {
        return authenticator.isManaging();
    }

    /**
     * @return will return true if app is published app
     */
    public boolean isPublishedApp() {
        // Same check as isManaged.
        return authenticator.isManaging();
    }

    /**
     * To log in.
     * @param context Application Context from Android system.
     */
    public void login(Context context, Handler handler) {
        authenticator.login(context, handler);
    }

    /**
     * To sync state with the MAM server.
     */
    public void onResume() {
        authenticator.syncState(appContext);
    }

    /**
     * To refresh the AAAC cookie.
     * @param context Application Context from Android system.
     * @param mamSdkCallback Callback result should be given to the caller.
     */
    public void refreshAAACCookie(Context context, Handler handler, MamSdkCallback mamSdkCallback) {
        authenticator.authenticateToGateway(context, handler, mamSdkCallback);
    }

    /**
     * To refresh Feature Flags
     * @param context Application Context from Android system.
     */
    public void refreshFeatureFlags(Context context) {
        authenticator.refreshFeatures(context);
    }

    /**
     * To refresh policies.
     * @param context Application Context from Android system.
     * @param handler Application Handler from Android system.
     * @param callback Callback result should be given to the caller.
     */
    public void refreshPolicies(Context context, Handler handler, MamSdkCallback callback) {
        authenticator.refreshPolicies(context, handler, callback);
    }

    /**
     * To refresh resources.
     * @param context Application Context from Android system.
     * @param handler Application Handler from Android system.
     * @param mamSdkCallback Callback result should be given to the caller.
     */
    public void refreshResources(Context context, Handler handler, MamSdkCallback mamSdkCallback) {
        authenticator.refreshResources(context, handler, mamSdkCallback);
    }

    /**
     * To refresh STATicket.
     * @param context Application Context from Android system.
     * @param handler Application Handler from Android system.
     * @param mamSdkCallback Callback result should be given to the caller.
     */
    public void refreshSTATicket(Context context, Handler handler, MamSdkCallback mamSdkCallback) {
        authenticator.refreshStaTicket(context, handler, mamSdkCallback);
    }

    /**
     * To register eventcallback
     * @param callback callback receiving auth events, ignored if null
     */
    public void registerEventCallback(MamSdkEvent.EventCallback callback) {
        // A callback registered twice replaces its map entry, but the earlier wrapper stays
        // registered with AuthSDK.
        if (callback != null) {
            MamSdk sdk = this;
            AuthSDK.EventCallback authCallback = e -> sdk.dispatchEvent(callback, e);
            eventCallbacks.put(callback, authCallback);
            AuthSDK.registerEventCallback(authCallback);
        }
    }

    /**
     * To revoke certification.
     * @param context Application Context from Android system.
     * @return Bundle
     */
    public Bundle revokeCert(Context context, boolean preventRevoke, String calledBy) {
        return authenticator.revokeCert(context, preventRevoke, calledBy);
    }

    /**
     * OIDC is configured only with a non-empty redirect URI, but the AML client dependency is
     * always reset and applied.
     */
    public void setOidcConfiguration(Context ctx, OidcConfig cfg) {
        if (cfg != null) {
            if (!TextUtils.isEmpty(cfg.getRedirectURI())) {
                com.pelvaro.sdk.appcore.client.AmlUtils.configureOidc(ctx, cfg);
            }
        }
        IAMLClientDependency amlDependency = com.pelvaro.sdk.appcore.client.AmlUtils.setClientDependency(null);
        AuthSDK.setIAMLClientDependency(amlDependency);
    }

    /**
     * To start EventCallback.
     *
     * @param eventListener listener to start
     * @return true false
     */
    public boolean startEventCallback(CoreSdk.SdkEventListener eventListener) {
        return CoreSdk.startEventCallback(eventListener);
    }

    /**
     * To start STA ticket refresh in a separate activity.
     * @param callerActivity caller activity calls to start STA ticket refresh in a separate activity.
     * @param reqCode request code from caller
     */
    public boolean startSTATicketActivityForResult(Activity callerActivity, final int reqCode) {
        return authenticator.startSTATicketActivity(callerActivity, reqCode);
    }

    /**
     * To stop EventCallback.
     *
     * @param eventListener listener to stop
     * @return true false
     */
    public boolean stopEventCallback(CoreSdk.SdkEventListener eventListener) {
        return CoreSdk.stopEventCallback(eventListener);
    }

    /**
     * To unenroll.
     * @param context Application Context from Android system.
     * @param handler Application Handler from Android system.
     * @param callback Callback result should be given to the caller.
     */
    public void unenroll(Context context, Handler handler, MamSdkCallback callback) {
        if (!rejectIfRestricted(callback)) {
            authenticator.unenroll(context, handler, callback);
        }
    }

    /**
     * To unregister EventCallback
     * @param callback callback registered before
     */
    public void unregisterEventCallback(MamSdkEvent.EventCallback callback) {
        // Unknown callbacks are ignored, so unregistering twice is harmless.
        if (eventCallbacks.containsKey(callback)) {
            AuthSDK.unregisterEventCallback(eventCallbacks.remove(callback));
        }
    }

    public static class OidcConfig {
        private String clientId;
        private String redirectURI;

        OidcConfig(final String clientId, final String redirectURI) {
            this.clientId = clientId;
            this.redirectURI = redirectURI;
        }

        public static OidcConfigBuilder builder() {
            return new OidcConfigBuilder();
        }

        public String getClientId() {
            return this.clientId;
        }

        public String getRedirectURI() {
            return this.redirectURI;
        }

        public static class OidcConfigBuilder {
            private String clientId;
            private String redirectURI;

            OidcConfigBuilder() {
            }

            public OidcConfig build() {
                return new OidcConfig(clientId, redirectURI);
            }

            public OidcConfigBuilder clientId(final String clientId) {
                this.clientId = clientId;
                return this;
            }

            public OidcConfigBuilder redirectURI(final String redirectURI) {
                this.redirectURI = redirectURI;
                return this;
            }

            @Override
            public String toString() {
                return "MamSdk.OidcConfig.OidcConfigBuilder(clientId=" + this.clientId + ", redirectURI=" + this.redirectURI + ")";
            }
        }
    }
}
