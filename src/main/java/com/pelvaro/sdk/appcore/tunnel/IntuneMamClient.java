/*
 * Implements IMamClient for apps managed through Intune, keeping one static instance that
 * createClient builds only when the identity provider reports itself available. Tunnel
 * configuration comes from the static IntuneProvider's app config and expiration.
 * loadTunnelConfiguration loads it lazily and refreshTunnelConfiguration reapplies it, so
 * setProvider must be called before either of them. authenticateToGateway reads the gateway
 * address from that loaded configuration and authenticates on a cached thread pool with the
 * provider's AAD token, reporting through the callback. Most other operations return empty
 * results, succeed at once without work, or fail as unsupported.
 */
package com.pelvaro.sdk.appcore.tunnel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.api.IntuneProvider;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.dispatch.DeviceIdentity;
import com.pelvaro.sdk.appcore.dispatch.SdkDictionary;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.gateway.GatewayUtils;
import com.pelvaro.sdk.appcore.intune.IntuneMamSdkChecker;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mam Client for Intune
 */

public class IntuneMamClient implements IMamClient {
    private static final Logger logger = Logger.getLogger("IntuneMamClient");
    /**
     * Each createClient call replaces this instance, or sets it to null.
     */
    private static IntuneMamClient instance;
    /**
     * Static, so every instance shares the provider set by setProvider.
     */
    private static IntuneProvider provider;
    /**
     * Set only by initClient; an instance made by getInstance has none.
     */
    private IntuneIdentityProvider identityProvider;

    /**
     * Holds the authentication result only while the callback runs.
     */
    private MamSdkResults pendingResults;
    private final SdkDictionary dictionary = new SdkDictionary();
    /**
     * Creates threads as needed and reuses idle ones for later authentications.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Null until loadTunnelConfiguration runs.
     */
    private TunnelConfiguration tunnelConfiguration;

    /**
     * Get an instance of this singleton.
     *
     * @return an instance of this singleton
     */
    synchronized public static IMamClient getInstance() {
        if (instance == null) {
            instance = new IntuneMamClient();
        }
        return instance;
    }


    /**
     * Method to create the client
     *
     * @return IMamClient
     */
    synchronized public static IMamClient createClient(
            Context context,
            MamState mamstate,
            MamSdkArgs args) {

        // Passes the real SDK checker; initClient takes the provider as a parameter so another one
        // can be supplied.
        return initClient(context, mamstate, args, new IntuneMamSdkChecker());
    }


    static IMamClient initClient(
            Context context,
            MamState mamstate,
            MamSdkArgs args,
            IntuneIdentityProvider intunesdkchecker) {
        if (intunesdkchecker.isAvailable(context)) {
            instance = new IntuneMamClient();
            instance.identityProvider = intunesdkchecker;
        } else {
            // After this, getInstance creates a new instance that has no identity provider.
            instance = null;
        }
        return instance;

    }

    public static void setProvider(IntuneProvider provider) {
        IntuneMamClient.provider = provider;
    }

    private void authenticate(String host, MamSdkCallback callback) {
        // Blocks the executor thread and asks the provider for a fresh token on every call.
        pendingResults = GatewayUtils.authenticateOauth(host, getProvider().getAadToken());
        logger.exit("authenticateToGateway");

        // The outcome is judged only by whether the results carry an exception.
        if (pendingResults.mamSdkException == null) {
            callback.onSuccess(pendingResults);
        } else {
            callback.onFailure(pendingResults);
        }

        pendingResults = null;
    }

    private IntuneMamClient() {
    }

    public static IntuneProvider getProvider() {
        return provider;
    }

    @Override
    public String authEventFilter(String s) {
        return s;
    }

    @Override
    public MamSdkResults authenticateToGateway(Context context, MamSdkCallback callback) {
        logger.enter("authenticateToGateway");

        // Without a callback, nothing is submitted and an error result is returned synchronously.
        if (callback == null) {
            MamSdkResults mamSdkResults = new MamSdkResults();
            mamSdkResults.mamSdkException = new MamSdkException("Only async version of authenticateToGateway is supported");
            return mamSdkResults;
        }

        // Read on the calling thread before submitting, so loadTunnelConfiguration must already
        // have succeeded.
        final String host = tunnelConfiguration.getAgAddress();
        executor.submit(() -> authenticate(host, callback));

        // The async path returns null; the outcome comes only through the callback.
        return null;
    }

    @Override
    public void enroll(Context context, Handler handler, String s, MamSdkCallback callback) {
        // Always throws, whatever the arguments.
        throw new MamSdkException("MAM Enrollment not supported, must enroll through Intune?");
    }

    @Override
    public List<String> getAGFQDNList(Context context) {
        logger.warning("getAGFQDNList not implemented!");
        return new ArrayList<>();
    }

    @Override
    public Bundle getCert(Context context, boolean b) {
        logger.warning("getCert not implemented!");
        return new Bundle();
    }

    @Override
    public Map<String, String> getClientProperties() {
        // A new empty map on every call.
        return new HashMap<String, String>();
    }

    @Override
    public MamState.MAMClientType getClientType() {
        return MamState.MAMClientType.INTUNE;
    }

    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionary;
    }

    @Override
    public Bundle getFeatureFlagsIdentityBundle(Context context) {
        return DeviceIdentity.getIdentityBundle(context);
    }


    @Override
    public String getLdapEmail() {
        throw new UnsupportedOperationException("This method is not applicable for Intune!");
    }


    @Override
    public String getLdapUserId(Context context) {
        throw new UnsupportedOperationException("This method is not applicable for Intune!");
    }

    @Override
    public Bundle getTranslatedUrl(Context context, String s, boolean b, boolean b1) {
        logger.warning("getTranslatedUrl not implemented!");
        return new Bundle();
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration(Context context) throws MamSdkException {
        // Returns null; the loaded configuration is reached through loadTunnelConfiguration or
        // refreshTunnelConfiguration.
        return null;
    }

    @Override
    public String getUserName(Context context) {
        // Keeps the text before the first '@', so "user@domain" gives "user"; a null name, or one
        // without '@', gives an empty string.
        String principalName = identityProvider.getPrimaryUser();
        if (principalName != null) {
            logger.info("Obtained primary user from Intune SDK = " + principalName);
            final int userNameIndex = principalName.indexOf('@');
            if (userNameIndex != -1) {
                return principalName.substring(0, userNameIndex);
            }
        }

        return "";
    }

    @Override
    public boolean isManaging() {
        return true;
    }

    @Override
    public TunnelConfiguration loadTunnelConfiguration(Context context) {
        logger.enter("loadTunnelConfiguration");
        try {
            if (tunnelConfiguration == null) {
                // Set before the provider calls, so if a later step throws, the partly set object
                // is kept and returned by later calls without another attempt.
                tunnelConfiguration = ProxyTunnelConfiguration.getInstance(context);
                List<Map<String, String>> config = getProvider().getAppConfig();
                tunnelConfiguration.setAppConfigData(config);
                tunnelConfiguration.setExpiration(getProvider().getExpiration());
                tunnelConfiguration.refreshTunnelConfiguration(context);
            }

            return tunnelConfiguration;
        } catch (Exception exception) {
            // Any failure, including an unset provider, is logged and reported as null.
            logger.error("loadTunnelConfiguration failed, " + exception.getMessage(), exception);
            return null;
        }
    }

    @Override
    public void login(Context context, Messenger messenger) throws MamSdkException {
        // No-op; nothing is done for login.
        return;
    }

    @Override
    public void refreshClientProperties(Context context, MamSdkCallback callback) {
        // Reports success at once without fetching anything.
        callback.onSuccess(new MamSdkResults());
    }

    @Override
    public void refreshDeviceState(Context context, MamSdkCallback callback) {
        MamSdkResults mamSdkResults = new MamSdkResults();
        mamSdkResults.mamSdkException = new MamSdkException("getDeviceCheck not implemented");
        // Always fails through the callback rather than by throwing.
        callback.onFailure(mamSdkResults);
    }

    @Override
    public void refreshPolicies(Context context, MamSdkCallback callback) {
        callback.onSuccess(new MamSdkResults());
    }

    @Override
    public void refreshResources(Context context, MamSdkCallback callback) throws MamSdkException {
        callback.onSuccess(new MamSdkResults());
    }

    @Override
    public void refreshSTATicket(Context context, MamSdkCallback callback) {
        MamSdkResults mamSdkResults = new MamSdkResults();
        mamSdkResults.mamSdkException = new MamSdkException("getSTATicket not implemented");
        callback.onFailure(mamSdkResults);
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException {
        try {
            List<Map<String, String>> config = getProvider().getAppConfig();
            // Requires loadTunnelConfiguration to have run; otherwise the exception is caught and
            // null is returned.
            tunnelConfiguration.setAppConfigData(config);
            tunnelConfiguration.setExpiration(getProvider().getExpiration());
            tunnelConfiguration.refreshTunnelConfiguration(context);
            return tunnelConfiguration;
        } catch (Exception exception) {
            logger.error("refreshTunnelConfiguration failed, " + exception.getMessage(), exception);
            return null;
        }
    }

    @Override
    public Bundle revokeCert(Context context, boolean b, String s) {
        logger.warning("revokeCert not implemented!");
        return new Bundle();
    }


    @Override
    public void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration) {
        logger.enter("saveTunnelConfiguration");
        // Stored under the same key that CemTunnelConfiguration uses.
        SecureStorageAPI.getInstance().putJsonObject(context, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, tunnelConfiguration, 0);
    }


    @Override
    public boolean startSTATicketActivityForResult(Activity activity, int requestCode) {
        // Never starts an activity.
        return false;
    }

    @Override
    public boolean syncState(Context context) {
        // Always reports false without syncing anything.
        return false;
    }

    @Override
    public void unenroll(Context context, Handler handler, MamSdkCallback callback) {
        // Always throws, whatever the arguments.
        throw new MamSdkException("MAM Unenrollment not supported, must unenroll through Intune?");
    }
}
