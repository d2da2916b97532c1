/*
 * Serves as the single shared facade over the authentication manager for every download, token and
 * logon call. Most request methods first set showUi on the caller's flags, then pass the request
 * and the wrapped AuthManAdapter to a helper. The helper is a new StoreFrontApi, PNAgentApi,
 * GatewayApI, WebInterfaceApi or NetscalerGatewayServiceApi object, or the shared connection-lease
 * service. Construction builds the preferences, takes the dependency callback from ServiceLocator,
 * creates the AuthMan through AuthManFactory, wraps it and sets static AuthEnvironment switches.
 * Token, logon-status and session methods skip the flags and call the adapter directly. Request
 * helpers are made per call, while the adapter persists across all of them.
 */
package app.auth2;

import android.content.Context;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.auth.ui.AuthDialogManagerImpl;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.authMan.WebInterfaceInfo;
import com.pelvaro.client.Receiver.repository.authMan.api.AuthManApi;
import com.pelvaro.client.Receiver.repository.authMan.api.GatewayApI;
import com.pelvaro.client.Receiver.repository.authMan.api.NetscalerGatewayServiceApi;
import com.pelvaro.client.Receiver.repository.authMan.api.PNAgentApi;
import com.pelvaro.client.Receiver.repository.authMan.api.ResponseData;
import com.pelvaro.client.Receiver.repository.authMan.api.StoreFrontApi;
import com.pelvaro.client.Receiver.repository.authMan.api.WebInterfaceApi;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.util.AppPreferences2;

import app.zalbelia.MetaDataStreamFetcher;
import app.factory.ServiceLocator;
import citrix.auth.api.AuthManFactory;
import citrix.auth.api.AuthPreferences;
import http.client.CustomHttpGet;
import http.client.CustomHttpHead;
import http.client.CustomHttpPost;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AuthManagerWrapper implements AuthServiceClient {
    /**
     * Built once from fixed dialog fields and text styles, then handed to AuthManFactory.
     */
    private final AuthPreferences authConfig;
    private final Context context;
    //Injected dependencies
    private final CredentialCallback dependencies;
    /**
     * Every request helper and token method receives or calls this one adapter.
     */
    private final AuthManAdapter authMan;

    protected AuthManagerWrapper() {
        this.authConfig = new AuthPreferences(CitrixAGBasicPreference.PreferCitrixAGBasicWithPassword, AuthDialogManagerImpl.credentialFieldsWithWebView, AuthDialogManagerImpl.textStyles);
        this.context = CitrixApplication.getInstance().getContext();
        this.dependencies = ServiceLocator.getSessionService();
        // Runs after context and dependencies are assigned, because the factory reads both fields.
        final AuthMan auth = AuthManFactory.create(this.context, this.authConfig, this.dependencies);
        this.authMan = new AuthManAdapter(auth);
        // Token persistence defaults to true when the preference is absent, and it is pushed into
        // the static AuthEnvironment each time a wrapper is built.
        AuthEnvironment.setOverridden(AppPreferences2.getInstance().getBoolean("tokenPersistenceStatus", true));
        AuthEnvironment.setDebugMode(false);
    }

    /**
     * The instance is built on the first call, through InstanceHolder.
     */
    public static AuthManagerWrapper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * One flag covers both interacting with and prompting the user, so a call either may ask the
     * user or may not.
     */
    private void setRequestFlags(final AMParams.AMAuthFlags flags, final boolean enable) {
        // The caller's flags object is changed in place, so whatever showUi held before the call
        // is overwritten.
        flags.setShowUi(enable);
    }

    @Override
    public ResponseData fetchResponse(final AMParams.AMAuthFlags flags, final CustomHttpGet httpGet) throws AMException {
        this.setRequestFlags(flags, true);
        // Discovery runs with UI allowed, so the user may be prompted while it downloads.
        return new StoreFrontApi().downloadDiscoveryDocument(this.authMan, flags, httpGet);
    }

    @Override
    public InputStream fetchStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        // The helper's stream is returned directly; parsing is left to the caller.
        return new StoreFrontApi().downloadEndPointDocument(this.authMan, flags, request);
    }

    @Override
    public InputStream fetchAuthStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().downloadResourceDocument(this.authMan, flags, request);
    }

    @Override
    public ResponseData fetchResponseChecked(final AMParams.AMAuthFlags flags, final CustomHttpGet request, final boolean b) throws AMException {
        this.setRequestFlags(flags, true);
        // The boolean goes through unchanged; its meaning belongs to downloadAccountDocument.
        return new StoreFrontApi().downloadAccountDocument(this.authMan, flags, request, b);
    }

    @Override
    public InputStream fetchRawStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        // Uses the shared connection-lease service from ServiceLocator rather than a new per-call
        // helper.
        return ServiceLocator.getConnectionLeaseService().downloadLeasePropertiesDocument(this.authMan, flags, request);
    }

    @Override
    public SFWebCacheResponse fetchWebCache(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().downloadWebFile(this.authMan, flags, request);
    }

    @Override
    public InputStream fetchStreamConditional(final AMParams.AMAuthFlags flags, final CustomHttpGet request, final Boolean b) throws AMException {
        this.setRequestFlags(flags, true);
        // The boxed Boolean is forwarded as is, so a null reaches the gateway API unchanged.
        return new NetscalerGatewayServiceApi().downloadWebSaaSPolicyDocument(this.authMan, flags, request, b);
    }

    @Override
    public InputStream fetchPageStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        // Image downloads turn UI off, so an authentication challenge here cannot prompt the user.
        this.setRequestFlags(flags, false);
        return new StoreFrontApi().downloadImage(this.authMan, flags, request);
    }

    @Override
    public PNAResponse fetchPnaResponse(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        // POST form of the PNA resource request; fetchPnaResponseForm and fetchPnaResponseSimple
        // reach getPNAICA instead.
        return new PNAgentApi().getPNAResourceDocument(this.authMan, flags, httpPost);
    }

    @Override
    public AjaxResponse fetchAuthToken(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        // GET form of executeAjaxRequest; fetchTokenByCode and fetchTokenForStore use the HEAD and
        // POST forms, and all three yield an AjaxResponse.
        return new StoreFrontApi().executeAjaxRequest(this.authMan, flags, request);
    }

    @Override
    public PNAResponse fetchPnaResponseForm(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        return new PNAgentApi().getPNAICA(this.authMan, flags, httpPost);
    }

    @Override
    public InputStream fetchLoginStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, false);
        // One of the UI-off calls, alongside fetchPageStream, fetchSecureStream, fetchProxyStream,
        // fetchSigningStream and fetchCertStream.
        return new StoreFrontApi().downloadWebSaaSPolicyCertificate(this.authMan, flags, request);
    }

    @Override
    public String fetchStringBody(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        // The gateway discovery body comes back as a String rather than a stream.
        return new GatewayApI().getGatewayDiscoveryDocument(this.authMan, flags, request);
    }

    @Override
    public InputStream fetchSecureStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, false);
        // UI off, and like fetchRawStream it goes to the shared lease service instead of a new
        // helper.
        return ServiceLocator.getConnectionLeaseService().downloadLeaseServiceDocument(this.authMan, flags, request);
    }

    @Override
    public boolean checkResource(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        // Leaves flags as the caller set them; this method does not call setRequestFlags.
        return new StoreFrontApi().restartVDA(this.authMan, flags, httpPost);
    }

    @Override
    public InputStream fetchFormStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        // The POST body is whatever the caller put in httpPost; only showUi is changed here.
        return new StoreFrontApi().downloadSFWebUserName(this.authMan, flags, httpPost);
    }

    @Override
    public AjaxResponse fetchTokenByCode(final AMParams.AMAuthFlags flags, final CustomHttpHead request) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().executeAjaxRequest(this.authMan, flags, request);
    }

    @Override
    public InputStream fetchRequestStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        // Same pattern with UI allowed: the identity-provider configuration stream is returned
        // unread.
        return new StoreFrontApi().downloadIdpClientConfiguration(this.authMan, flags, request);
    }

    @Override
    public AMParams.AMStoreConfig resolveParams(final String s) throws AMException {
        // No flags and no adapter: a new AuthManApi builds the default config for the given
        // string.
        return new AuthManApi().getDefaultStoreConfig(s);
    }

    @Override
    public InputStream fetchProxyStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, false);
        return new StoreFrontApi().getSFSaaSAppUrl(this.authMan, flags, httpPost);
    }

    @Override
    public InputStream fetchConfigStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        // Reached with UI allowed, so fetching the user name may prompt for credentials first.
        return new StoreFrontApi().getStoreUserName(this.authMan, flags, request);
    }

    @Override
    public ErrorType mapErrorType(final Exception ex) {
        // Delegates the exception-to-ErrorType mapping to AMUtils; no adapter call is made.
        return AMUtils.mapToErrorType(ex);
    }

    @Override
    public InputStream fetchSigningStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, false);
        return new StoreFrontApi().getSFActiveSessionList(this.authMan, flags, httpPost);
    }

    public InputStream downloadWithHelper(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) {
        this.setRequestFlags(flags, true);

        final MetaDataStreamFetcher fetcher = new MetaDataStreamFetcher();
        return fetcher.fetch(this.authMan, flags, httpPost);
    }

    public void reset() {
        // Refreshes the adapter in place; the wrapper keeps the same adapter instance.
        this.authMan.refresh();
    }

    @Override
    public TokenData getTokenData(final String key) {
        // This method and the token, logon and session methods after it skip setRequestFlags and
        // pass straight to the adapter.
        return this.authMan.getTokenData(key);
    }

    @Override
    public void clearSession() {
        this.authMan.clearTokens();
    }

    @Override
    public void storeToken(final TokenData tokenData) {
        this.authMan.storeTokenData(tokenData);
    }

    @Override
    public String decryptValue(final String value, final String key) throws FormatException {
        // Value and key pass unchanged to the adapter's encryptCredentials, whose result is
        // returned; FormatException propagates.
        return this.authMan.encryptCredentials(value, key);
    }

    @Override
    public AuthMan.LogonSessionInfo startLogon(final String storeId, final Boolean skipCred, final Boolean isRefresh) throws SystemException {
        // The boxed flags go through unchanged, so null Booleans reach requestLogon as null.
        return this.authMan.requestLogon(storeId, skipCred, isRefresh);
    }

    @Override
    public AuthMan.LogonStatus getLogonStatus(final String storeId) {
        return this.authMan.getLogonStatus(storeId);
    }

    @Override
    public AuthMan.LogonStatus checkLogonStatus(final String storeId) {
        // Unlike getLogonStatus, this asks the adapter's getStoreLogonStatus.
        return this.authMan.getStoreLogonStatus(storeId);
    }

    @Override
    public String getStoreUrl(final String storeId) {
        // Returns the adapter's getStoreName result for the id.
        return this.authMan.getStoreName(storeId);
    }

    @Override
    public InputStream fetchSessionStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().downloadSFWebConfig(this.authMan, flags, httpPost);
    }

    @Override
    public SFWebCacheResponse fetchWebCacheResponse(final AMParams.AMAuthFlags flags, final CustomHttpGet request, final boolean b) throws AMException {
        this.setRequestFlags(flags, true);
        // The boolean is forwarded unchanged to the helper, which chooses between HTML and
        // manifest content.
        return new StoreFrontApi().downloadWebHtmlorManifest(this.authMan, flags, request, b);
    }

    @Override
    public WebInterfaceInfo fetchWebInterfaceInfo(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        return new WebInterfaceApi().detectWIServer(this.authMan, flags, request);
    }

    @Override
    public String buildAuthUrl(final AMParams.AMAuthFlags flags, final CustomHttpGet request) {
        // Neither sets flags nor declares AMException, so the caller's showUi stands.
        return new NetscalerGatewayServiceApi().getNGSSession(this.authMan, flags, request);
    }

    @Override
    public SFWebCacheResponse fetchWebCacheForStore(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        // The web authentication POST yields the same SFWebCacheResponse type as fetchWebCache.
        return new StoreFrontApi().authenticateWeb(this.authMan, flags, httpPost);
    }

    @Override
    public AjaxResponse fetchTokenForStore(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().executeAjaxRequest(this.authMan, flags, httpPost);
    }

    @Override
    public InputStream fetchGatewayStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        // The call-home POST goes through the shared lease service with UI allowed.
        return ServiceLocator.getConnectionLeaseService().postCallHomePayload(this.authMan, flags, httpPost);
    }

    @Override
    public AMParams.AMStoreConfig buildGatewayParams(final AMParams.AMStoreConfig storeConfig, final Gateway gateway, final List list, final List list2, final boolean b, final URL url, final URL url2) throws AMException {
        // All seven arguments pass unchanged to a new AuthManApi; no request flags are involved.
        return new AuthManApi().getUpdatedStoreConfig(storeConfig, gateway, list, list2, b, url, url2);
    }

    @Override
    public InputStream fetchLogoffStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().downloadICA(this.authMan, flags, httpPost);
    }

    @Override
    public okhttp3.Response buildHttpRequest(final AMParams.AMAuthFlags flags, final okhttp3.Request request) throws AMException {
        // Executes an OkHttp request through AMUtils with ERROR_UNKNOWN and NONE as the error
        // types passed along; the caller's flags are not modified.
        return AMUtils.createAndExecuteIwsRequest(this.authMan, flags, request, ErrorType.ERROR_UNKNOWN, ErrorType.NONE);
    }

    @Override
    public PNAResponse fetchPnaResponseSimple(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        // GET counterpart of fetchPnaResponseForm; both reach getPNAICA.
        return new PNAgentApi().getPNAICA(this.authMan, flags, request);
    }

    @Override
    public Gateway resolveGateway(final AMParams.AMAuthFlags flags, final URL url) throws AMException {
        this.setRequestFlags(flags, true);
        // Gateway detection takes a bare URL rather than a prepared request.
        return new GatewayApI().detectGateway(this.authMan, flags, url);
    }

    @Override
    public InputStream fetchAppStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().downloadAuthEndPointDocument(this.authMan, flags, request);
    }

    @Override
    public InputStream fetchLaunchStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().downloadGacsV2PrePostAuthResponse(this.authMan, flags, request);
    }

    @Override
    public InputStream fetchSessionInfoStream(final AMParams.AMAuthFlags flags, final CustomHttpGet request) throws AMException {
        this.setRequestFlags(flags, true);
        // Uses PNAgentApi, not StoreFrontApi, to download the configuration.
        return new PNAgentApi().downloadConfig(this.authMan, flags, request);
    }

    @Override
    public InputStream fetchIcaStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        return new StoreFrontApi().preRequestSharefileSecondaryTokenUsingPost(this.authMan, flags, httpPost);
    }

    @Override
    public InputStream fetchAppListStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, true);
        // The subscription update is a POST with UI allowed, returned as the raw response stream.
        return new StoreFrontApi().updateSFResourceSubscription(this.authMan, flags, httpPost);
    }

    @Override
    public InputStream fetchCertStream(final AMParams.AMAuthFlags flags, final CustomHttpPost httpPost) throws AMException {
        this.setRequestFlags(flags, false);
        // The last UI-off call; the ticket request must complete without prompting.
        return new StoreFrontApi().getCasTicket(this.authMan, flags, httpPost);
    }


    // Holds the lazily created singleton.
    private static abstract class InstanceHolder {
        /**
         * Class initialization runs the constructor once, on first access from getInstance.
         */
        protected static AuthManagerWrapper instance = new AuthManagerWrapper();
    }
}
