/*
 * Adapts the MAM services SDK to the IMamClient interface: it runs enrollment, unenrollment and
 * refreshes of the accounts, device check, policies, resources and STA ticket documents, and it
 * runs gateway authentication. Each refresh first sends its request with the cached auth token and
 * a callback built by mamServicesCallback. On success an operation-specific converter turns the
 * response into MamSdkResults. On an auth challenge handleAuthChallenge gets a token from AuthSDK,
 * and the operation's fetch method repeats the request synchronously with that token. State shared
 * across calls includes the cached tokens, the AAA cookie and the authPromptAllowed flag, which
 * the static auth handlers read through the singleton that getInstance creates.
 */
package com.pelvaro.sdk.appcore.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.vpn.AuthResult2;
import com.pelvaro.sdk.appcore.dispatch.DeviceIdentity;
import com.pelvaro.sdk.appcore.dispatch.SdkDictionary;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.gateway.GatewayUtils;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.sdk.appcore.mdx.MdxDictionaryRep;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.MamServicesImpl;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MAM client backed by the MAM services SDK.
 */
@SuppressWarnings("deprecation")
public class MamServicesClient implements IMamClient {

    /**
     * Used in two roles: as a fetch step that turns a token-carrying response into a new service
     * response, and as a converter that turns a service response into MamSdkResults.
     */
    public interface ResponseMapper<V>{
        V map(MAMServicesResponse response);
    }

    private static final Logger logger = Logger.getLogger("CEMMamClient");

    /**
     * Created lazily by getInstance; the static handlers deliverAuthToken and handleAuthChallenge
     * read and write authPromptAllowed through it.
     */
    private static MamServicesClient instance;
    /**
     * Runs the not-enrolled failures and the gateway authentication work off the caller's thread;
     * a cached pool creates threads on demand and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Backs both getDictionaryAPIs and the stored user dictionary read in the constructor and in
     * getUserName.
     */
    private final SdkDictionary dictionaryStore = new SdkDictionary();

    private final MAMServices mamServices;
    /**
     * Set only when args carries a non-empty device token; otherwise it stays null and is passed
     * to the enrollment config as null.
     */
    private String deviceToken;

    private final MamSdkArgs args;
    /**
     * Holds a gateway result between the worker that computes it and the callback that receives
     * it, and is reset to null once the callback returns.
     */
    private MamSdkResults pendingResults;

    private final Context appContext;
    /**
     * Starts null, so the first request of each operation is sent without a token; each fetch step
     * overwrites it with the token it received, which later requests reuse.
     */
    private String authToken;
    /**
     * Sent to GatewayUtils.authenticateWithAuthHeader and replaced by whatever token the returned
     * results carry.
     */
    private String gatewayAuthToken;

    /**
     * Updated by both gateway paths: the auth-header path and the NetScaler cookie path.
     */
    private String aaacCookie;

    /**
     * Decides whether an auth challenge may show an interactive prompt. enroll sets it to true; it
     * is cleared after a successful enrollment, after an auth attempt that finishes while the app
     * is in the foreground, and when AuthSDK throws.
     */
    private boolean authPromptAllowed = true;

    /**
     * Uses the FQDN from args when that value is non-empty, then the one from state, then the
     * empty string; for example, if state supplies a server name and args supplies "", the server
     * name from state is used.
     */
    private MamServicesClient(Context context, MamState state, MamSdkArgs a){
        this.args = a == null ? MamSdkArgs.load(context): a;

        // Keeps only the application context, so the long-lived singleton does not hold on to an
        // Activity.
        if (context instanceof Application){
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }

        String fqdn = "";
        if (state != null && state.cemServerFQDN != null) {
            fqdn = state.cemServerFQDN;
        }

        if (args != null) {
            if (args.deviceToken != null && args.deviceToken.length() > 0) {
                deviceToken = args.deviceToken;
            }
            if (args.cemServerFQDN != null && args.cemServerFQDN.length() > 0) {
                fqdn = args.cemServerFQDN;
            }
        }

        // Initialize the SDK
        mamServices = MamServicesImpl.getInstance(context, fqdn);
        // The device token goes into the enrollment config before any request is made, so later
        // requests can read it from there.
        mamServices.getEnrollmentConfig().setDeviceToken(deviceToken);
        AmlUtils.loadServices(mamServices);

        AnalyticsHelper.setInstance(context, AnalyticsProvider.FIREBASE);
        // Runs once, at construction: it reads the stored user dictionary, or builds one from LDAP
        // attributes if none is stored.
        readOrCreateUserDictionary(context);
    }

    /**
     * Synchronized so that concurrent first calls share one instance; state and args are used only
     * by the call that creates it, and later calls ignore them.
     */
    public static synchronized IMamClient getInstance(Context context, MamState state, MamSdkArgs args){
        logger.enter("getInstance");
        if (instance == null){
            instance = new MamServicesClient(context, state, args);
        }

        return instance;
    }

    /**
     * Keeps the response's own exception when it has one; otherwise it returns a new failure that
     * wraps an AuthenticationException, so the caller always gets a failure.
     */
    private MAMServicesResponse wrapAuthFailure(MAMServicesResponse response) {
        return (response.getMamServicesException() == null ?
            new MAMServicesResponse(new MAMServicesException(new AuthenticationException("Failed AuthChallenge"))) :
            response);
    }

    /**
     * Builds results holding an IllegalStateException whose message reads "<operation>: Not MAM
     * enrolled", then reports it to onFailure.
     */
    private static void failNotEnrolled(String operation, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        MamSdkException ex = new MamSdkException(new IllegalStateException(operation + ": Not MAM enrolled"));
        results.mamSdkException = ex;
        logger.exit(operation + ": not enrolled");
        callback.onFailure(results);
    }

    // ------------------------------ Implementation of IMamClient API interface ------------------------------ //

    public boolean failIfNotEnrolled(String op, MamSdkCallback callback) {
        logger.enter(op);
        // A null device ID is the only test for not being enrolled; the failure is posted to the
        // executor, so the callback arrives asynchronously while this method returns true at once
        // and the caller stops.
        if (mamServices.getEnrollmentConfig().getDeviceId() == null) {
            executor.execute(()-> failNotEnrolled(op, callback));
            return true;
        }
        return false;
    }

    /**
     * Null actions and actions that do not start with "AppLoggedOut" pass through unchanged. An
     * AppLoggedOut action that ends with the current store URL becomes plain "AppLoggedOut". Any
     * other AppLoggedOut action, including every one when no store URL is set, becomes null and is
     * not forwarded.
     */
    @Override
    public String authEventFilter(String action){
        String result = action;
        if (action != null && action.startsWith("AppLoggedOut")) {
            URL storeURL = mamServices.getEnrollmentConfig().getCitrixStoreURL();
            if (storeURL != null && action.endsWith(storeURL.toString())) {
                result = "AppLoggedOut";
            } else {
                result = null; // don't pass on authError events
            }
        }
        return result;
    }


    // ---------------------------------- Converters -------------------------------------- //

    private MamSdkResults enrollmentResults(MAMServicesResponse response){
        // Converts a successful enrollment: it takes the returned enrollment config, tags it with
        // the MAM_SERVICES client name, and turns off interactive prompts.
        MamSdkResults results;
        logger.enter("onEnrollmentSuccess");
        results = new MamSdkResults();
        if (response.getEnrollmentConfig() != null ) {
            results.enrollmentConfig = response.getEnrollmentConfig();
            results.enrollmentConfig.setMamClientName(MamState.MAMClientType.MAM_SERVICES.name());
        }
        // After enrolling successfully, later auth challenges are handled without UI until enroll
        // is called again.
        authPromptAllowed = false;
        return results;
    }

    /**
     * Enrolls this device once an auth token has been obtained.
     * @param resp response carrying the auth token
     * @return the enrollment response, or a failure response if no auth token was obtained
     */
    public MAMServicesResponse fetchEnrollment(MAMServicesResponse resp) {
        // Serves as the fetch step after an auth challenge: the response comes from
        // deliverAuthToken, and its data object holds the token, or null if authentication failed.
        MAMServicesResponse result;

        logger.enter("onGetEnrollment");
        // We should be logged in now.
        authToken = (String)resp.getDataObject();
        // The field has already been overwritten at this point, so a failed attempt also clears
        // the cached token; enroll is called with a null callback and returns its response
        // directly.
        if (authToken != null) {
            result = mamServices.enroll(appContext, authToken, deviceToken, null);
        } else {
            logger.warning("Failed auth attempt");
            result = wrapAuthFailure(resp);
        }
        return result;
    }

    /**
     * Performs unenrollment once an auth token has been obtained.
     * @return the unenroll response, or a failure response if no auth token was obtained
     */
    public MAMServicesResponse fetchUnenroll(MAMServicesResponse resp) {
        // Works like fetchEnrollment, but unenrolls the device ID currently held in the enrollment
        // config.
        MAMServicesResponse result;
        logger.enter("onGetUnenroll");
        authToken = (String)resp.getDataObject();
        if (authToken != null) {
            result = mamServices.unenroll(appContext, authToken, mamServices.getEnrollmentConfig().getDeviceId(), null);
        } else {
            logger.warning("Failed auth attempt");
            result = wrapAuthFailure(resp);
        }
        return result;
    }

    /**
     * Clears the enrollment config through onUnenroll, then returns that same config object tagged
     * with the MAM_SERVICES client name.
     */
    private MamSdkResults unenrollResults(MAMServicesResponse resp) {
        MamSdkResults results = new MamSdkResults();

        // Update enrollment config
        mamServices.getEnrollmentConfig().onUnenroll();
        results.enrollmentConfig = mamServices.getEnrollmentConfig();
        results.enrollmentConfig.setMamClientName(MamState.MAMClientType.MAM_SERVICES.name());
        return results;
    }

    /**
     * Requests the accounts document once an auth token has been obtained.
     * @return the accounts response, or a failure response if no auth token was obtained
     */
    protected MAMServicesResponse fetchAccounts(MAMServicesResponse resp) {
        // Fetch step for refreshClientProperties; the accounts document is requested synchronously
        // with the newly received token.
        MAMServicesResponse result;
        logger.enter("onGetAccounts");
        authToken = (String)resp.getDataObject();
        if (authToken != null) {
            result = mamServices.getAccountsDoc(authToken, null);
        } else {
            logger.warning("Failed auth attempt");
            result = wrapAuthFailure(resp);
        }
        return result;
    }

    /**
     * Merges the accounts document's client properties into the enrollment config's map and
     * returns a HashMap copy of the result; when no document is present, properties is left unset.
     */
    protected MamSdkResults accountsResults(MAMServicesResponse resp) {
        MamSdkResults results = new MamSdkResults();
        logger.enter("onAccountsSuccess");
        AccountsDoc accountsDoc = resp.getAccountsDoc();

        if (accountsDoc != null) {
            accountsDoc.copyClientProperties(mamServices.getEnrollmentConfig().getClientProperties());
            results.properties = new HashMap<>(mamServices.getEnrollmentConfig().getClientProperties());
        }
        return results;
    }

    /**
     * Requests the device check once an auth token has been obtained.
     * @return the device check response, or a failure response if no auth token was obtained
     */
    public MAMServicesResponse fetchDeviceCheck(MAMServicesResponse resp) {
        // Fetch step for refreshDeviceState; it checks the device currently held in the enrollment
        // config.
        MAMServicesResponse result;

        logger.enter("onGetDeviceCheck");
        authToken = (String)resp.getDataObject();
        if (authToken != null) {
            result = mamServices.getDeviceCheck(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
        } else {
            logger.warning("Failed auth attempt");
            result = wrapAuthFailure(resp);
        }
        return result;
    }

    /**
     * Success carries no device check data; the caller gets empty results.
     */
    public MamSdkResults deviceCheckResults(MAMServicesResponse resp) {
        logger.enter("onDeviceCheckSuccess");
        return new MamSdkResults();
    }

    /**
     * Requests the policies document once an auth token has been obtained.
     * @return the policies response, or a failure response if no auth token was obtained
     */
    private MAMServicesResponse fetchPolicies(MAMServicesResponse resp) {
        // Fetch step for refreshPolicies; the policies document is requested with the new token
        // and the current device ID.
        MAMServicesResponse result;
        logger.enter("onGetPolicies");
        authToken = (String)resp.getDataObject();
        if (authToken != null) {
            result = mamServices.getPoliciesDoc(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
        } else {
            logger.warning("Failed auth attempt");
            result = wrapAuthFailure(resp);
        }
        return result;
    }

    /**
     * Also stores any received policies through ConfigAPI, so they are kept beyond this callback.
     */
    private MamSdkResults policiesResults(MAMServicesResponse resp) {
        MamSdkResults results = new MamSdkResults();
        logger.enter("onPoliciesSuccess");
        results.policies = resp.getPoliciesDoc();
        if (results.policies != null) {
            ConfigAPI.getInstance().putPolicies(appContext, results.policies);
        }
        return results;
    }

    /**
     * Requests the resources document once an auth token has been obtained.
     * @return the resources response, or a failure response if no auth token was obtained
     */
    private MAMServicesResponse fetchResources(MAMServicesResponse resp) {
        // Fetch step for refreshResources, using the new token and the current device ID.
        MAMServicesResponse result;
        logger.enter("onGetResources");
        authToken = (String)resp.getDataObject();
        if (authToken != null) {
            result = mamServices.getResourcesDoc(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null);
        } else {
            logger.warning("Failed auth attempt");
            result = wrapAuthFailure(resp);
        }
        return result;
    }

    /**
     * Picks the resource whose ID matches the app's resource ID and returns that resource's
     * policies together with the full resources document; when no resource matches, policies stays
     * unset.
     */
    private MamSdkResults resourcesResults(MAMServicesResponse resp){
        MamSdkResults results  = new MamSdkResults();

        logger.enter("onResourcesSuccess");
        results.resources = resp.getResourcesDoc();

        AppState appState = mamServices.getAppState();
        Resource ourResource = results.resources.getResourceById(appState.getAppResourceId());
        if (ourResource != null) {
            results.policies = ourResource.getPolicies();
        }
        return results;
    }

    /**
     * Requests the STA ticket once an auth token has been obtained.
     * @return the STA ticket response, or a failure response if no auth token was obtained
     */
    public MAMServicesResponse fetchStaTicket(MAMServicesResponse resp) {
        // Fetch step for refreshSTATicket; unlike the first request, this retry sends the device
        // ID from the enrollment config.
        MAMServicesResponse result;

        logger.enter("onGetSTATicket");
        authToken = (String)resp.getDataObject();
        if (authToken != null) {
            result = mamServices.getSTATicket(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
        } else {
            logger.warning("Failed auth attempt");
            result = wrapAuthFailure(resp);
        }
        return result;
    }

    /**
     * A missing ticket document still counts as success, with staTicket left null.
     */
    public MamSdkResults staTicketResults(MAMServicesResponse resp) {
        MamSdkResults results;
        logger.enter("onSTATicketSuccess");
        results = new MamSdkResults();
        if (resp.getSTATicketDoc() != null ){
            results.staTicket = resp.getSTATicketDoc().staTicket;
        } else {
            logger.warning("onSTATicketSuccess: but got null ticket");
        }
        return results;
    }

    // -------------------------------------------------------- User Dictionary --------------------------------------------------- //
    private Object readUserDictionary(Context context) {
        // The user dictionary is stored under the name "MDXUserDictionary".
        return dictionaryStore.readDictionary(context, "MDXUserDictionary");
    }

    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionaryStore;
    }

    /**
     * When no dictionary is stored, it builds one from the SEND_LDAP_ATTRIBUTES client property
     * and the feature-flag identity bundle, then saves it.
     */
    public Object readOrCreateUserDictionary(Context context) {

        Object result = readUserDictionary(context);

        if (result == null) {
            MdxDictionaryRep newUD = null;

            String ldapAttrs = getClientProperties().get("SEND_LDAP_ATTRIBUTES");

            // If the property is absent, no dictionary is created.
            if (ldapAttrs != null) {
                logger.info("Creating new MDXUserDictionary from LDAP Attributes = " + ldapAttrs);

                newUD = MdxDictionaryRep.createUserDictionary(ldapAttrs, getFeatureFlagsIdentityBundle(context));

                // A failed save is only logged; no exception is thrown.
                if ( !dictionaryStore.saveDictionary(context, newUD.toReflected())) {
                        logger.critical("Failed to save new MDXUserDictionary");
                }
            }
        }
        return result;
    }

    /**
     * Allows prompts again, then sends the first request with the cached auth token, which is null
     * before any challenge has succeeded; a null enrollmentToken falls back to deviceToken.
     */
    @Override
    public void enroll(Context context, Handler handler, String enrollmentToken, MamSdkCallback callback) throws MamSdkException {
        logger.enter("Enrollment");
        authPromptAllowed = true;
        MAMServicesCallback mamSvcCb = mamServicesCallback("Enrollment",
                this::fetchEnrollment, resp->enrollmentResults(resp), callback);
        mamServices.enroll(context, authToken, enrollmentToken == null? deviceToken : enrollmentToken, mamSvcCb);
    }

    @Override
    public void unenroll(Context context, Handler handler, MamSdkCallback callback) {
        if (failIfNotEnrolled("Unenroll", callback)) {
            return;
        }
        // On an auth challenge, fetchUnenroll repeats the request with the token obtained.
        MAMServicesCallback mamSvcCb = mamServicesCallback("Unenroll",
                this::fetchUnenroll, resp->unenrollResults(resp), callback);
        mamServices.unenroll(context, authToken, mamServices.getEnrollmentConfig().getDeviceId(), mamSvcCb);
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration(Context context) throws MamSdkException {
        // Returns the stored tunnel configuration without contacting any server.
        return CemTunnelConfiguration.loadInstance(context);
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException {
        logger.enter("refreshTunnelConfiguration");
        // Loads the stored configuration and asks it to refresh itself.
        return CemTunnelConfiguration.loadInstance(context).refreshTunnelConfiguration(context);
    }

    /**
     * Gets the client properties associated with the enrolled device.
     * @param context Context object for this app.
     * @param callback   Callback object to be called when an async operation has completed.
     */
    @Override
    public void refreshClientProperties(Context context, MamSdkCallback callback) throws MamSdkException {
        if (failIfNotEnrolled("refreshClientProperties", callback)) {
            return;
        }
        MAMServicesCallback mamSvcCb = mamServicesCallback("refreshClientProperties",
                this::fetchAccounts, this::accountsResults, callback);
        // Uses the cached token; if that gets a challenge, fetchAccounts repeats the request and
        // accountsResults updates the properties.
        mamServices.getAccountsDoc(authToken, mamSvcCb);
    }

    @Override
    public Map<String, String> getClientProperties() {
        // Returns the enrollment config's own map; accountsResults is where a copy is made for
        // results.
        return mamServices.getEnrollmentConfig().getClientProperties();
    }

    /**
     * Gets the details associated with the enrolled device.
     * @param context Context object for this app.
     * @param callback   Callback object to be called when an async operation has completed.
     */
    @Override
    public void refreshDeviceState(Context context, MamSdkCallback callback) {
        if (failIfNotEnrolled("refreshDeviceState", callback)) {
            return;
        }
        MAMServicesCallback mamSvcCb = mamServicesCallback("refreshDeviceState",
                this::fetchDeviceCheck,this::deviceCheckResults,callback);
        // Sends the cached token and the current device ID; a challenge is answered by
        // fetchDeviceCheck.
        mamServices.getDeviceCheck(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, mamSvcCb);
    }

    /**
     * Gets the Policies associated with the enrolled device.
     * @param context Context object for this app.
     * @param callback Callback object to be called when an async operation has completed.
     */
    @Override
    public void refreshPolicies(Context context, MamSdkCallback callback) throws MamSdkException {
        if (failIfNotEnrolled("refreshPolicies", callback)) {
            return;
        }
        MAMServicesCallback mamSvcCb = mamServicesCallback("refreshPolicies",
                this::fetchPolicies, resp -> policiesResults(resp), callback);
        // Sends the cached token and the current device ID; a challenge is answered by
        // fetchPolicies.
        mamServices.getPoliciesDoc(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, mamSvcCb);
    }

    /**
     * Gets the Resources associated with the enrolled device.
     * @param context Context object for this app.
     * @param callback Callback object to be called when an async operation has completed.
     */
    @Override
    public void refreshResources(Context context, MamSdkCallback callback) throws MamSdkException {
        if (failIfNotEnrolled("refreshResources", callback)) {
            return;
        }
        //noinspection Convert2MethodRef
        MAMServicesCallback mamSvcCb = mamServicesCallback("refreshResources",
                resp -> fetchResources(resp), resp -> resourcesResults(resp), callback);
        // Sends the cached token and the current device ID; a challenge is answered by
        // fetchResources.
        mamServices.getResourcesDoc(authToken, mamServices.getEnrollmentConfig().getDeviceId(), mamSvcCb);
    }

    /**
     * Gets the SSO Ticket associated with the enrolled device.
     * @param context Context object for this app.
     * @param callback Callback object to be called when an async operation has completed.
     */
    @Override
    public void refreshSTATicket(Context context, MamSdkCallback callback) {
        if (failIfNotEnrolled("refreshSTATicket", callback)) {
            return;
        }
        MAMServicesCallback mamSvcCb = mamServicesCallback("refreshSTATicket",
                this::fetchStaTicket, resp -> staTicketResults(resp), callback);
        // The first request always sends a null token and uses deviceToken as the device argument;
        // after a challenge, fetchStaTicket uses the stored device ID instead.
        mamServices.getSTATicket(null, deviceToken, null, mamSvcCb);
    }

    @Override
    public void login(Context context, Messenger messenger) throws MamSdkException {
        logger.enter("login");
        // The auth activity starts only while the app is in the foreground; otherwise this call
        // does nothing.
        if (AppUtils.isAppInForeground()) {
            MamClientAuthActivity.startActivityForAuthSdk(context, messenger);
        }
    }

    public boolean isLdapSsoEnabled() {
        // True only when the property equals "ON", ignoring case; a missing key yields null, which
        // gives false.
        return "ON".equalsIgnoreCase(getClientProperties().getOrDefault("MWE.OnPrem.Gateway.LDAP.SSO", null));
    }

    /**
     * Runs on the executor. The results of the NetScaler authentication go to onSuccess when they
     * hold no exception and to onFailure otherwise.
     */
    private void authenticateAndUpdateVpn(String gatewayUrl, final MamSdkCallback callback) {
        pendingResults = authenticateToNetscaler(gatewayUrl);
        if (pendingResults.mamSdkException == null) {
            logger.exit("authenticateToGateway: Successfully authenticated and updated vpn configuration.");
            callback.onSuccess(pendingResults);
        }
        else {
            logger.critical("Failed to authenticate/update vpn configuration.", pendingResults.mamSdkException);
            callback.onFailure(pendingResults);
        }
        pendingResults = null;
    }

    /**
     * Authenticates to the gateway asynchronously and passes the results, including the AAA cookie,
     * to the callback. Only the asynchronous form is supported.
     * @param context activity context
     * @param mamSdkCallback Callback Object to be called when the async operation has completed.
     * @return null when started asynchronously, otherwise results holding the error
     */
    @Override
    public MamSdkResults authenticateToGateway(Context context, MamSdkCallback mamSdkCallback) {
        // The lock covers only choosing the URL and submitting the task; the authentication itself
        // runs on the executor after the lock is released.
        synchronized (this) {
            logger.enter("authenticateToGateway");
            MamSdkResults results;
            if (mamSdkCallback != null) {   // asynchronous version

                // Gateway URL uses the value from configuration file if available, default to AppC otherwise
                String gatewayUrl;
                // A non-empty gateway URL from args takes precedence; otherwise the AppC URL from
                // the enrollment config is used.
                if (args != null && args.gatewayConfiguration != null && args.gatewayConfiguration.getGatewayUrl() != null && !args.gatewayConfiguration.getGatewayUrl().isEmpty())
                    gatewayUrl = args.gatewayConfiguration.getGatewayUrl();
                else
                    gatewayUrl = mamServices.getEnrollmentConfig().getAppcUrlString();

                // Read before the task is submitted, so the worker uses the values current at call
                // time.
                final String athenaAuthDomain = mamServices.getEnrollmentConfig().getAthenaAuthDomain();
                final URL athenaServer = mamServices.getEnrollmentConfig().getCitrixStoreURL();

                // With LDAP SSO on, the NetScaler cookie path is used; otherwise the auth-header
                // path is used.
                if (isLdapSsoEnabled()) {
                    executor.submit(() -> authenticateAndUpdateVpn(gatewayUrl, mamSdkCallback));
                }
                else {
                    executor.submit(() -> authenticateGateway(gatewayUrl, athenaAuthDomain, athenaServer, mamSdkCallback));
                }

                logger.exit("authenticateToGateway");
                // Null tells the caller that the work was started and that results will come
                // through the callback.
                results = null;
            } else {     // synchronous version
                // Without a callback, no work is started and results holding an error are returned
                // at once.
                results = new MamSdkResults();
                MamSdkException ex = new MamSdkException("Only async version of authenticateToGateway is supported");
                results.mamSdkException = ex;
            }
            return results;
        }
    }

    private void authenticateGateway(String gatewayUrl, String athenaAuthDomain, URL athenaServer,
                                     MamSdkCallback mamSdkCallback) {
        // Sends the previous gateway auth token, which is null on the first call, along with the
        // auth domain and the store URL.
        pendingResults = GatewayUtils.authenticateWithAuthHeader(
                gatewayUrl,
                athenaAuthDomain,
                athenaServer.toString(),
                gatewayAuthToken);

        // Both values are taken from the results whether the attempt succeeded or failed.
        gatewayAuthToken = pendingResults.gatewayAuthToken;
        aaacCookie = pendingResults.aaacCookie;

        logger.exit("authenticateToGateway");
        if (pendingResults.mamSdkException == null) {
            mamSdkCallback.onSuccess(pendingResults);
        }
        else {
            mamSdkCallback.onFailure(pendingResults);
        }
        pendingResults = null;
    }

    /**
     * Authenticates to the on-prem NetScaler with the current auth token and builds the results
     * from the returned AAA cookie; on failure the auth challenge is handled.
     */
    MamSdkResults authenticateToNetscaler(String gatewayUrl) {
        // Tries the cached auth token first; any MAMServicesException is passed to
        // onAuthenticationFailure, which can get a new token and retry.
        logger.enter("authenticateToOnPremNetscaler");
        MAMServicesResponse.AAACCookieDoc aaaCookieDoc;
        try {
            MAMServicesResponse response = mamServices.authenticateToOnPremNetscaler(authToken, gatewayUrl, null);
            aaaCookieDoc = response.getAAACCookieDoc();
        } catch (MAMServicesException e) {
            logger.exit("authenticateToOnPremNetscaler");
            return onAuthenticationFailure(gatewayUrl, e);
        }

        return resultsFromAaacCookie(gatewayUrl, aaaCookieDoc);
    }

    /**
     * A non-empty cookie is handed to GatewayUtils.authenticateFromFqdn, whose results are
     * returned and whose cookie is cached; a null or empty cookie gives results holding the
     * missing-session-cookie error.
     */
    MamSdkResults resultsFromAaacCookie(String gatewayUrl, MAMServicesResponse.AAACCookieDoc aaacCookieDoc) {
        MamSdkResults results = new MamSdkResults();
        if (aaacCookieDoc != null && aaacCookieDoc.aaacCookie != null && !aaacCookieDoc.aaacCookie.isEmpty()) {
            logger.enter("onSuccessAuthenticationToOnPremNetscaler: Update VPN config");
            results = GatewayUtils.authenticateFromFqdn(gatewayUrl, aaacCookieDoc.aaacCookie);
            aaacCookie = results.aaacCookie;
            logger.exit("onSuccessAuthenticationToOnPremNetscaler");
        } else {
            logger.error("onSuccessAuthenticationToOnPremNetscaler: Failed to get authentication cookie.");
            results.mamSdkException = new MamSdkException(AuthResult2.ERROR_RESPONSE_MISSING_SESSION_COOKIE.toString());
        }
        return results;
    }

    /**
     * Only a failure that carries an auth challenge header leads to a retry; any other exception
     * is wrapped and returned as the result.
     */
    MamSdkResults onAuthenticationFailure(String gatewayUrl, MAMServicesException exception) {
        MamSdkResults results = new MamSdkResults();
        if (exception.getAuthChallengeHeaderString() != null) {
            logger.warning("authenticateToOnPremNetscalerOnFailure: auth challenge");
            // This local token shadows the field and is never cached, so the next call begins
            // again with the old field value.
            String authToken = GatewayUtils.fetchAuthToken(exception.getServiceUrl(), exception.getStoreUrl().toString(), exception.getAuthChallengeHeaderString());
            if (authToken != null) {
                MAMServicesResponse response;
                try {
                    response = mamServices.authenticateToOnPremNetscaler(authToken, gatewayUrl, null);
                } catch (MAMServicesException mse) {
                    // A retry whose challenge contains "badpassword" recurses with the new
                    // exception and asks for a token again, and keeps doing so for as long as each
                    // retry ends the same way.
                    if (mse.getAuthChallengeHeaderString() != null && mse.getAuthChallengeHeaderString().contains("badpassword")) {
                        logger.warning("authenticateToOnPremNetscalerOnFailure: Failed for bad password. Retry authentication.");
                        return onAuthenticationFailure(gatewayUrl, mse);
                    } else {
                        logger.error("authenticateToOnPremNetscalerOnFailure: Failed with exception", mse);
                        results.mamSdkException = new MamSdkException(mse);
                        return results;
                    }
                }
                // A successful retry goes through the same cookie check as a first-try success.
                return resultsFromAaacCookie(gatewayUrl, response.getAAACCookieDoc());
            } else {
                logger.error("authenticateToOnPremNetscalerOnFailure: Failed to get auth token.");
                results.mamSdkException = new MamSdkException(AuthResult2.ERROR_AUTHORIZATION_REQUIRED.toString());
            }
        } else {
            logger.error("authenticateToOnPremNetscalerOnFailure: Unexpected Exception", exception);
            results.mamSdkException = new MamSdkException(exception);
        }
        return results;
    }

    @Override
    public List<String> getAGFQDNList(Context cx) {
        logger.warning("getAGFQDNList not implemented!");
        // Always returns an empty list.
        return new ArrayList<>();
    }

    @Override
    public Bundle getFeatureFlagsIdentityBundle(Context cx) {
        // Add the user key, user name and store id if the MDX Args are available
        Bundle bundle = DeviceIdentity.getIdentityBundle(cx);
        // The args values replace whatever the identity bundle holds under "deviceId", "userId"
        // and "customerId"; deviceId comes from ldUserKey.
        if (args != null) {
            bundle.putString("deviceId", args.ldUserKey);
            bundle.putString("userId", args.userName);
            bundle.putString("customerId", args.ldStoreId);
        }
        return bundle;
    }

    @Override
    public String getUserName(Context context) {
        // Reads "samaccountname" from the stored user dictionary; the result is null when no
        // dictionary is stored or it has no bundle.
        String result = null;
        Object ud = readUserDictionary(context);
        if (ud != null) {
            MdxDictionaryRep repr = MdxDictionaryRep.fromReflected(ud);
            if (repr != null && repr.getBundle() != null) {
                result = repr.getBundle().getString("samaccountname");
            }
        }
        return result;
    }

    @Override
    public Bundle getCert(Context cx, boolean autocreate) {
        // Returns an empty bundle and only logs a warning.
        logger.warning("getCert not implemented!");
        return new Bundle();
    }

    @Override
    public Bundle getTranslatedUrl(Context cx, String url, boolean supportTcpTunnel, boolean authProxy) {
        // Returns an empty bundle and only logs a warning.
        logger.warning("getTranslatedUrl not implemented!");
        return new Bundle();
    }

    @Override
    public Bundle revokeCert(Context cx, boolean revokeServer, String certDetails) {
        // Returns an empty bundle and only logs a warning.
        logger.warning("revokeCert not implemented!");
        return new Bundle();
    }

    @Override
    public boolean isManaging() {
        logger.enter("isPublishedApp");
        AppState appState = mamServices.getAppState();
        boolean result = false;

        // The app counts as managed exactly when its app resource ID is non-empty.
        if (appState.getAppResourceId() != null && appState.getAppResourceId().length() > 0) {
            result = true;
        }
        logger.exit("isPublishedApp", result);

        return result;
    }

    @Override
    public TunnelConfiguration loadTunnelConfiguration(Context context) {
        logger.enter("loadTunnelConfiguration");
        SecureStorageAPI secureStorage = SecureStorageAPI.getInstance();

        // Uses the same storage key and trailing argument 0 as saveTunnelConfiguration, so the two
        // calls read and write the same entry.
        return secureStorage.getJsonObject(context, CemTunnelConfiguration.creator, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, 0);
    }

    @Override
    public void saveTunnelConfiguration(Context context, TunnelConfiguration config) {

        logger.enter("saveTunnelConfiguration");
        SecureStorageAPI secureStorage = SecureStorageAPI.getInstance();

        // save to secure storage
        secureStorage.putJsonObject(context, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION , config, 0);
    }

    @Override
    public boolean startSTATicketActivityForResult(final Activity activity, int requestCode) {
        logger.enter("startSTATicketActivityForResult");
        boolean result = false;
        // Returns true only when the refresh was started because the app is in the foreground. The
        // activity starts later, with the ticket on success or an empty string on failure,
        // including the asynchronous not-enrolled failure.
        if (AppUtils.isAppInForeground()) {
            result = true;
            refreshSTATicket(activity, new MamSdkCallback() {
                @Override
                public void onSuccess(MamSdkResults mamSdkResults) {
                    String staTicket = mamSdkResults.staTicket;
                    MamClientAuthActivity.startActivityForCemStaTicket(activity, requestCode, staTicket);

                }

                @Override
                public void onFailure(MamSdkResults mamSdkResults) {
                    MamClientAuthActivity.startActivityForCemStaTicket(activity, requestCode, "");
                }
            });
        }
        logger.exit("startSTATicketActivityForResult", result);
        return result;
    }
    @Override
    public boolean syncState(Context context) {
        logger.enter("syncState");
        // Returns whatever the services SDK reports for the sync.
        return mamServices.syncState(context);
    }

    @Override
    public MamState.MAMClientType getClientType() {
        return MamState.MAMClientType.MAM_SERVICES;
    }

    private static MAMServicesCallback authChallengeCallback(ResponseMapper<MAMServicesResponse> p1,
                                                             ResponseMapper<MamSdkResults> p2,
                                                             MamSdkCallback orig) {
        logger.enter("getAuthChallengeMAMServicesCallback");
        // Builds the callback used after an auth challenge: p1 repeats the request with the token
        // obtained, and p2 converts that response.
        return mamServiceResp -> handleCallbackResponse(p1, p2, orig, mamServiceResp);
    }

    private static MAMServicesCallback mamServicesCallback(String opName,
                                                           ResponseMapper<MAMServicesResponse> p1,
                                                           ResponseMapper<MamSdkResults> p2,
                                                           MamSdkCallback orig) {
        logger.enter("getMAMServicesCallback");
        // Builds the callback used for the first attempt; p1 is not called here and is kept only
        // for handleMamServicesResponse to use if a challenge occurs.
        return response -> handleMamServicesResponse(opName, p2, orig, p1, response);
    }

    private static void handleCallbackResponse(ResponseMapper<MAMServicesResponse> responder,
                                               ResponseMapper<MamSdkResults> converter,
                                               MamSdkCallback orig,
                                               MAMServicesResponse mamServiceResp){
        // The responder repeats the request synchronously with the token; a second challenge is
        // not handled again and is reported as a failure.
        mamServiceResp = responder.map(mamServiceResp);

        if (mamServiceResp.getMamServicesException() == null) {
            logger.debug3("AuthChallengeMAMServicesCallback: Success");
            orig.onSuccess(converter.map(mamServiceResp));
        } else {
            MamSdkResults results = new MamSdkResults();
            results.mamSdkException = new MamSdkException(mamServiceResp.getMamServicesException());
            logger.warning("AuthChallengeMAMServicesCallback: Failed!", results.mamSdkException);
            orig.onFailure(results);
        }
    }

    public static void startAuthSdk(final MamClientAuthActivity activity) throws MamSdkException {
        logger.enter("startAuthSdkAuth");

        // Refreshes policies through the MamSdk instance and reports to the activity with the
        // fixed request code 49425: RESULT_OK on success and RESULT_FIRST_USER on failure. If
        // there is no MamSdk instance, nothing is reported.
        MamSdk mamSdk = MamSdk.getInstance(activity, null);
        if (mamSdk != null) {
            // The Handler is bound to the looper of the calling thread.
            mamSdk.refreshPolicies(activity, new Handler(Looper.myLooper()), new MamSdkCallback() {

                @Override
                public void onFailure(MamSdkResults mamSdkResults) {
                    logger.warning("startAuthSdkAuth: failure");
                    activity.handleResult(49425, Activity.RESULT_FIRST_USER, null);
                }

                @Override
                public void onSuccess(MamSdkResults mamSdkResults) {
                    logger.debug3("startAuthSdkAuth: success");
                    activity.handleResult(49425, Activity.RESULT_OK, null);
                }
            });
        }
    }

    private static void deliverAuthToken(MAMServicesCallback mamServicesCallback, AuthResult authResult) {
        // Three outcomes: a token gives a response with no exception whose data object carries the
        // token; a result without a token gives a response holding that result's exception; no
        // result at all gives an AuthenticationException.
        String authToken = null;
        if (authResult != null) {
            if (authResult.getToken() != null) {
                logger.debug1("Auth success!");
                authToken = authResult.getToken().toString();
            } else {
                logger.warning("Failed to get result from auth attempt");
            }
        } else {
            logger.warning("Failed to get response from auth attempt");
        }

        MAMServicesResponse response;

        if (authToken != null) {
            response = new MAMServicesResponse(null);
            response.setDataObject(authToken);
        } else if (authResult != null) {
            response = new MAMServicesResponse(authResult.getException());
        } else {
            response = new MAMServicesResponse(new AuthenticationException("Failed to obtain auth token"));
        }

        // Prompts are turned off only when the attempt ends while the app is in the foreground.
        if (AppUtils.isAppInForeground()) { // suppress further auth prompts after this attempt
            instance.authPromptAllowed = false;
        }
        // The fetch step on the other side reads the token from the data object, or wraps the
        // failure when the token is null.
        mamServicesCallback.onComplete(response);
    }

    private static void handleAuthChallenge(MAMServicesException exception, MAMServicesCallback mamServicesCallback) {
        logger.enter("handleAuthChallenge");
        //
        // On Android, we do NOT allow presentation of the auth sdk activity from a background service
        //
        boolean doInteractive = AppUtils.isAppInForeground() && instance.authPromptAllowed;

        // Builds a GET token request from the challenge header, store URL and service URL, with an
        // empty user ID and a prompt only when doInteractive is true.
        AuthRequest authRequest = AuthRequest.builder()
                .authChallengeHeaderString(exception.getAuthChallengeHeaderString())
                .storeURLString(exception.getStoreUrl().toString())
                .endpointURL(exception.getServiceUrl())
                .requestType(AuthRequest.RequestType.GET)
                .userID("")
                .showAuthPrompt(doInteractive)
                .build();

        try {
            // The token arrives asynchronously, in deliverAuthToken, which then completes the
            // challenge callback.
            AuthSDK.getTokenAsync(authRequest, res -> deliverAuthToken(mamServicesCallback, res));
        } catch (AuthenticationException e) {
            logger.warning("AuthException thrown", e);
            // When AuthSDK throws, the callback is completed at once with that exception.
            instance.authPromptAllowed = false; // If auth error, don't try to present UI till user/dev tries again
            mamServicesCallback.onComplete(new MAMServicesResponse(e));
        }
    }

    private static void handleMamServicesResponse(String opName,
                                                  ResponseMapper<MamSdkResults> converter,
                                                  MamSdkCallback genSdkCb,
                                                  ResponseMapper<MAMServicesResponse> response,
                                                  MAMServicesResponse mamSvcsResp){
        // Three cases: no exception means success and conversion; an exception with a challenge
        // header leads to token acquisition and a retry through the response mapper; any other
        // exception is wrapped and reported to onFailure.
        if (mamSvcsResp.getMamServicesException() == null) {
            logger.info(opName + ": Success!");
            genSdkCb.onSuccess(converter.map(mamSvcsResp));
        } else if (mamSvcsResp.getMamServicesException().getAuthChallengeHeaderString() != null) {
            logger.warning(opName + ": auth challenge");
            MAMServicesCallback mamSvcCb = authChallengeCallback(response,
                    converter, genSdkCb);
            handleAuthChallenge(mamSvcsResp.getMamServicesException(), mamSvcCb);
        } else {
            logger.error(opName + ": Unexpected Exception", mamSvcsResp.getMamServicesException());
            MamSdkResults results = new MamSdkResults();
            results.mamSdkException = new MamSdkException(mamSvcsResp.getMamServicesException());
            genSdkCb.onFailure(results);
        }
    }

}
