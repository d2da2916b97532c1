/*
 * Answers every IMamClient call for an app that no MAM system manages, without any enrollment,
 * gateway or tunnel work. Each call that takes a MamSdkCallback reports a "not managed" failure to
 * it when it is non-null: most go through fail, and authenticateToGateway does the same inline and
 * also returns the result. Each refusal builds a MamSdkResults carrying a MamSdkException and logs
 * a warning; login only logs. Queries give fixed neutral answers: false, an empty list, Bundle or
 * map, an empty user name, the UNKNOWN client type, or a null tunnel configuration. The only state
 * is the dictionary, and the feature flag bundle comes from DeviceIdentity.
 */
package com.pelvaro.sdk.appcore.unmanaged;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.dispatch.DeviceIdentity;
import com.pelvaro.sdk.appcore.dispatch.SdkDictionary;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MAM client of an app that no MAM system manages: every managed operation fails with "not
 * managed", and the app keeps only its own dictionary.
 */
public class UnmanagedMamClient implements IMamClient {
    private static final Logger logger = Logger.getLogger("UnmanagedMamClient");

    /**
     * Made once per client and handed out by getDictionaryAPIs, so every caller of this client
     * shares the same dictionary instance.
     */
    private final SdkDictionary dictionary = new SdkDictionary();

    /**
     * The context is not kept, and construction has no other effect.
     */
    public UnmanagedMamClient(Context appContext) {
    }

    /**
     * Puts the exception on a new MamSdkResults and logs the same text, so each refused call is
     * both reported and logged; every call gets its own results object.
     */
    private static MamSdkResults notManaged(String operation) {
        MamSdkResults results = new MamSdkResults();
        results.mamSdkException = new MamSdkException(operation + ": the app is not managed");
        logger.warning(operation + ": the app is not managed");
        return results;
    }

    /**
     * A null callback is allowed, and the failure is then only logged.
     */
    private static void fail(String operation, MamSdkCallback callback) {
        MamSdkResults results = notManaged(operation);
        if (callback != null) {
            callback.onFailure(results);
        }
    }

    @Override
    public boolean isManaging() {
        return false;
    }

    @Override
    public boolean syncState(Context context) {
        return false;
    }

    @Override
    public void refreshDeviceState(Context context, MamSdkCallback reqListener) {
        fail("refreshDeviceState", reqListener);
    }

    @Override
    public void login(Context context, Messenger msgr) {
        // The Messenger gets no reply; the refusal only reaches the log.
        notManaged("login");
    }

    @Override
    public void refreshResources(Context context, MamSdkCallback reqListener) {
        fail("refreshResources", reqListener);
    }

    @Override
    public List<String> getAGFQDNList(Context context) {
        return Collections.emptyList();
    }

    @Override
    public String authEventFilter(String url) {
        // No URL is filtered out: the value comes back exactly as given, null included.
        return url;
    }

    @Override
    public boolean startSTATicketActivityForResult(Activity activity, int requestCode) {
        return false;
    }

    @Override
    public MamSdkResults authenticateToGateway(Context context, MamSdkCallback reqListener) {
        // Unlike fail, the same result is also returned, so a caller can check it synchronously
        // whether or not it passed a listener.
        MamSdkResults results = notManaged("authenticateToGateway");
        if (reqListener != null) {
            reqListener.onFailure(results);
        }
        return results;
    }

    @Override
    public void refreshSTATicket(Context context, MamSdkCallback reqListener) {
        fail("refreshSTATicket", reqListener);
    }

    @Override
    public Bundle getCert(Context context, boolean forceUnprotectedEP) {
        // An empty Bundle rather than null, so callers that read keys from it get their default
        // values.
        return new Bundle();
    }

    @Override
    public Bundle revokeCert(Context context, boolean force, String userName) {
        return new Bundle();
    }

    @Override
    public MamState.MAMClientType getClientType() {
        return MamState.MAMClientType.UNKNOWN;
    }

    @Override
    public Map<String, String> getClientProperties() {
        return new HashMap<>();
    }

    @Override
    public Bundle getFeatureFlagsIdentityBundle(Context context) {
        // The only query answered with live data: the device identity bundle from DeviceIdentity.
        return DeviceIdentity.getIdentityBundle(context);
    }

    @Override
    public String getUserName(Context context) {
        return "";
    }

    @Override
    public void enroll(Context appContext, Handler handler, String inviteToken, MamSdkCallback callback) {
        fail("enroll", callback);
    }

    @Override
    public void refreshClientProperties(Context context, MamSdkCallback callback) {
        fail("refreshClientProperties", callback);
    }

    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionary;
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        // Null means no tunnel is configured, and callers must check for it.
        return null;
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration(Context context) {
        return null;
    }

    @Override
    public Bundle getTranslatedUrl(Context context, String url, boolean followRedirects, boolean wait) {
        return new Bundle();
    }

    @Override
    public void refreshPolicies(Context context, MamSdkCallback aCallback) {
        fail("refreshPolicies", aCallback);
    }

    /**
     * Nothing is saved, so loadTunnelConfiguration keeps returning null afterwards.
     */
    @Override
    public <T extends TunnelConfiguration> void saveTunnelConfiguration(Context context, T tunnelConfiguration) {
    }

    @Override
    public <T extends TunnelConfiguration> T loadTunnelConfiguration(Context context) {
        return null;
    }

    @Override
    public void unenroll(Context appContext, Handler handler, MamSdkCallback callback) {
        fail("unenroll", callback);
    }
}
