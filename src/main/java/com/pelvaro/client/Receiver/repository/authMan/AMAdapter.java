/*
 * Routes the client's authentication-aware network requests through one shared AuthMan. A lazily
 * created singleton builds the AuthMan from the application context, a fixed configuration and the
 * injected dependencies, wraps it in an AMWrapper and initialises it once. Most request methods
 * first mark the request parameters with whether logon and auth UI are allowed. They then create a
 * fresh protocol-specific API object (gateway, demo, StoreFront, PNAgent or Web Interface) and
 * pass it the shared wrapper, the parameters and the HTTP request. Store-configuration, URI and
 * error-type helpers never touch the wrapper.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthMan.AgAuthData;
import com.pelvaro.auth.AuthManConfiguration;
import com.pelvaro.auth.AuthManFactory;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.ui.AuthDialogManagerImpl;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams.AMRequestParams;
import com.pelvaro.client.Receiver.params.AMParams.AMStoreConfig;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.api.AuthManApi;
import com.pelvaro.client.Receiver.repository.authMan.api.DemoApi;
import com.pelvaro.client.Receiver.repository.authMan.api.GatewayApI;
import com.pelvaro.client.Receiver.repository.authMan.api.PNAgentApi;
import com.pelvaro.client.Receiver.repository.authMan.api.StoreFrontApi;
import com.pelvaro.client.Receiver.repository.authMan.api.WebInterfaceApi;
import com.pelvaro.client.Receiver.repository.http.CHttpGet;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;

public class AMAdapter implements IAuthManager {
    private static final String TAG = "AMAdapter";

    private final Context mContext;
    private final IAMDependencies mDep;
    /**
     * The single wrapper around the AuthMan created in the constructor; every API call below
     * receives this same instance, so whatever it holds is shared across all requests made through
     * this adapter.
     */
    private final AMWrapper mAMWrapper;
    /**
     * Field initialisers run before the constructor body, so this configuration is already set
     * when the constructor hands it to AuthManFactory.create; it stays fixed for the adapter's
     * lifetime.
     */
    private final AuthManConfiguration mAMConfig = new AuthManConfiguration(
            CitrixAGBasicPreference.PreferCitrixAGBasicWithPassword,
            AuthDialogManagerImpl.credentialFieldsWithWebView,
            AuthDialogManagerImpl.textStyles);

    /**
     * Holder idiom: the JVM initialises this nested class, and so constructs the adapter, only
     * when getInstance first reads INSTANCE, and class initialisation is serialised, so concurrent
     * first calls see the same object.
     */
    private static class LazyHolder{
        protected static AMAdapter INSTANCE = new AMAdapter();
    }

    /**
     * The first call runs the constructor, which reads the context from the application singleton,
     * so that singleton must already be set up.
     */
    public static AMAdapter getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Order matters: the context and dependencies are fetched first because the factory needs
     * both, and the wrapper exists before it is initialised.
     */
    protected AMAdapter() {
        mContext = CitrixApplication.getInstance().getContext();
        mDep = InjectionFactory.getAMDependencies();

        // The adapter keeps only the wrapper, not this AuthMan reference, so all later access goes
        // through AMWrapper.
        AuthMan authMan = AuthManFactory.create(mContext, mAMConfig, mDep);
        mAMWrapper = new AMWrapper(authMan);
        // Persistence is switched on before the wrapper initialises, so initialisation already
        // runs with it enabled.
        AuthSettings.setPersistenceEnabled(true);
        mAMWrapper.initialise(false);
    }

    /**
     * Goes through the shared wrapper, so it affects the state every later request through this
     * adapter works with.
     */
    public void logoff() {
        mAMWrapper.logOff();
    }

    @Override
    @NonNull
    public Gateway detectGateway(@NonNull AMRequestParams params,
                                           @NonNull URL gatewayURL) throws AMException {
        // Gateway detection runs with logon and auth UI both allowed.
        setRequestAndDefaults(params, true);
        // The adapter keeps no API objects; each call builds a new one and supplies the shared
        // wrapper.
        GatewayApI gatewayApI = new GatewayApI();
        return gatewayApI.detectGateway(mAMWrapper, params, gatewayURL);
    }

    @Override
    @NonNull
    public String getGatewayDiscoveryDocument(@NonNull AMRequestParams params, @NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params, true);
        GatewayApI gatewayApI = new GatewayApI();
        return gatewayApI.getGatewayDiscoveryDocument(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public InputStream registerDemoAccount(@NonNull AMRequestParams params, @NonNull CHttpPost httpPost) throws AMException {
        // Demo registration passes false, so this request goes out with logon and auth UI both
        // suppressed, unlike most calls here.
        setRequestAndDefaults(params, false);
        DemoApi demoApi = new DemoApi();
        return demoApi.registerDemoAccount(mAMWrapper, params, httpPost);
    }

    @Override
    @NonNull
    public InputStream downloadSFAccountDocument(@NonNull AMRequestParams params, @NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params, true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadAccountDocument(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public InputStream downloadSFDiscoveryDocument(@NonNull AMRequestParams params, @NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params, true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadDiscoveryDocument(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public InputStream downloadSFEndPointDocument(@NonNull AMRequestParams params, @NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params, true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadEndPointDocument(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public InputStream downloadSFResourceDocument(@NonNull AMRequestParams params, @NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params, true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadResourceDocument(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public InputStream downloadSFImage(@NonNull AMRequestParams params,@NonNull CHttpGet httpGet) throws AMException {
        // Images are fetched with logon and auth UI suppressed.
        setRequestAndDefaults(params, false);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadImage(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public InputStream downloadSFICA(@NonNull AMRequestParams params, @NonNull CHttpPost httpPost) throws AMException {
        setRequestAndDefaults(params, true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadICA(mAMWrapper, params, httpPost);
    }

    @Override
    @NonNull
    public InputStream updateSFResourceSubscription(@NonNull AMRequestParams params, @NonNull CHttpPost httpPost) throws AMException {
        setRequestAndDefaults(params, true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.updateSFResourceSubscription(mAMWrapper, params, httpPost);
    }

    @Override
    @NonNull
    public InputStream getSFActiveSessionList(@NonNull AMRequestParams params, @NonNull CHttpPost httpPost) throws AMException {
        // This method and the next two (CAS ticket and SaaS app URL) also suppress logon and auth
        // UI.
        setRequestAndDefaults(params, false);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.getSFActiveSessionList(mAMWrapper, params, httpPost);
    }

    @Override
    @NonNull
    public InputStream getCasTicket(@NonNull AMRequestParams params, @NonNull CHttpPost httpPost) throws AMException {
        setRequestAndDefaults(params,false);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.getCasTicket(mAMWrapper, params, httpPost);
    }

    @Override
    @NonNull
    public InputStream getSFSaaSAppUrl(@NonNull AMRequestParams params, @NonNull CHttpPost httpPost) throws AMException {
        setRequestAndDefaults(params,false);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.getSFSaaSAppUrl(mAMWrapper, params, httpPost);
    }

    @Override
    @NonNull
    public SFWebCacheResponse downloadSFWebHtmlOrManifest(@NonNull AMRequestParams params,@NonNull CHttpGet httpGet, boolean isHtmlDownloadable) throws AMException {
        setRequestAndDefaults(params,true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadWebHtmlorManifest(mAMWrapper, params, httpGet, isHtmlDownloadable);
    }

    @Override
    @NonNull
    public SFWebCacheResponse downloadSFWebFile(@NonNull AMRequestParams params,@NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params,true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadWebFile(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public SFWebCacheResponse authenticateSFWeb(@NonNull AMRequestParams params,@NonNull CHttpPost httpPost) throws AMException {
        setRequestAndDefaults(params,true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.authenticateWeb(mAMWrapper, params, httpPost);
    }

    @Override
    @NonNull
    public InputStream downloadSFWebConfig(@NonNull AMRequestParams params,@NonNull CHttpPost httpPost) throws AMException {
        setRequestAndDefaults(params,true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadSFWebConfig(mAMWrapper, params, httpPost);
    }

    @Override
    @NonNull
    public InputStream downloadSFWebUserName(@NonNull AMRequestParams params,@NonNull CHttpPost httpPost) throws AMException {
        setRequestAndDefaults(params,true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.downloadSFWebUserName(mAMWrapper, params, httpPost);
    }

    /**
     * Overloaded by request type: this one sends a GET, the next one a POST, both with logon and
     * UI allowed.
     */
    @Override
    @NonNull
    public SFWebAjaxResponse executeAjaxRequest(@NonNull AMRequestParams params,@NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params,true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.executeAjaxRequest(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public SFWebAjaxResponse executeAjaxRequest(@NonNull AMRequestParams params,@NonNull CHttpPost httpPost) throws AMException {
        setRequestAndDefaults(params,true);
        StoreFrontApi storeFrontApi = new StoreFrontApi();
        return storeFrontApi.executeAjaxRequest(mAMWrapper, params, httpPost);
    }

    /**
     * Unlike the other request methods it does not call setRequestAndDefaults, so the allow-logon
     * and allow-UI flags stay as the caller left them on params.
     */
    @Override
    @NonNull
    public boolean isURLReachable(@NonNull AMRequestParams params,@NonNull CHttpGet httpGet) throws AMException {
        StoreFrontApi sfApi = new StoreFrontApi();
        return sfApi.isURLReachable(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public InputStream downloadPNAgentConfig(@NonNull AMRequestParams params,@NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params,true);
        PNAgentApi pnAgentApi = new PNAgentApi();
        return pnAgentApi.downloadConfig(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public PNAResponse downloadPNAgentResource(@NonNull AMRequestParams params,@NonNull CHttpPost HttpPost) throws AMException {
        setRequestAndDefaults(params,true);
        PNAgentApi pnAgentApi = new PNAgentApi();
        return pnAgentApi.getPNAResourceDocument(mAMWrapper, params, HttpPost);
    }

    /**
     * Overloaded by request type: POST here, GET in the next method; both return a PNAResponse.
     */
    @Override
    @NonNull
    public PNAResponse downloadPNAICA(@NonNull AMRequestParams params,@NonNull CHttpPost HttpPost) throws AMException {
        setRequestAndDefaults(params,true);
        PNAgentApi pnAgentApi = new PNAgentApi();
        return pnAgentApi.getPNAICA(mAMWrapper, params, HttpPost);
    }

    @Override
    @NonNull
    public PNAResponse downloadPNAICA(@NonNull AMRequestParams params,@NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params,true);
        PNAgentApi pnAgentApi = new PNAgentApi();
        return pnAgentApi.getPNAICA(mAMWrapper, params, httpGet);
    }

    @Override
    @NonNull
    public WebInterfaceInfo detectWebInterface(@NonNull AMRequestParams params,@NonNull CHttpGet httpGet) throws AMException {
        setRequestAndDefaults(params,true);
        WebInterfaceApi WIApi = new WebInterfaceApi();
        return WIApi.detectWIServer(mAMWrapper, params, httpGet);
    }

    /**
     * The configuration helpers go straight to a new AuthManApi; they take no request parameters
     * and never use the wrapper.
     */
    @Override
    @NonNull
    public AMStoreConfig getDefaultStoreConfig(@NonNull String accountuUrl) throws AMException {
        AuthManApi configApi = new AuthManApi();
        return configApi.getDefaultStoreConfig(accountuUrl);
    }

    /**
     * Resource gateways and beacons may be null; they are forwarded as given, along with the
     * enrolment flag, to build a new config from the existing one.
     */
    @Override
    @NonNull
    public AMStoreConfig getUpdatedStoreConfig(@NonNull AMStoreConfig config,
                                               @NonNull Gateway defaultGatewayURL,
                                               @Nullable List<Gateway> resourceGateways,
                                               @Nullable List<Beacon> ebaBeacons,
                                               boolean isAirWatchEnrolled) throws AMException {
        AuthManApi configApi = new AuthManApi();
        return configApi.getUpdatedStoreConfig(config, defaultGatewayURL, resourceGateways, ebaBeacons,
                isAirWatchEnrolled);
    }

    /**
     * Resolves relativePath against baseUrl through AuthManApi, which reports problems as
     * AMException.
     */
    @Override
    @NonNull
    public URI getURIFromURL(@NonNull String baseUrl, @NonNull String relativePath)
            throws AMException {
        AuthManApi configApi = new AuthManApi();
        return configApi.getURIFromURL(baseUrl, relativePath);
    }

    /**
     * Classifies any exception into the app's ErrorType via AMUtils, with no network access.
     */
    @Override
    @NonNull
    public ErrorType getErrorType(@NonNull Exception e) {
        return AMUtils.getErrorType(e);
    }

    /**
     * Unlike the request methods, the caller sets the logon and UI flags directly as Booleans, and
     * an AuthManException from the wrapper propagates instead of an AMException.
     */
    @Override
    @NonNull
    public AgAuthData getGatewayAuthDataForStore(String storeId, Boolean allowLogon, Boolean allowAuthUI) throws AuthManException {
        return mAMWrapper.getGatewayAuthDataForStore(storeId, allowLogon, allowAuthUI);
    }

    // Logon and auth UI are either both allowed or both suppressed for a request
    private void setRequestAndDefaults(AMRequestParams params, boolean allow){
        // The flags are written onto the caller's own params object, so they remain set after the
        // request returns.
        params.setAllowLogon(allow);
        params.setAllowUI(allow);
    }
}
