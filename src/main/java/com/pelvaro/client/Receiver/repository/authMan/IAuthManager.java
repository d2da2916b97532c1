/*
 * Declares the authentication-aware network operations the client calls against stores and
 * gateways. Most methods take AMRequestParams plus a prepared CHttpGet or CHttpPost. They return
 * either the raw InputStream body or a typed response such as PNAResponse, SFWebAjaxResponse or
 * SFWebCacheResponse, and report failure as AMException. The rest build or update store
 * configuration, resolve URIs, query gateway logon data, or classify exceptions. getErrorType
 * turns any exception from these calls into an ErrorType.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.http.CHttpGet;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;

public interface IAuthManager {

    /**
     * Returns the body as an unparsed InputStream, so reading and parsing it falls to the caller;
     * the same holds for every other InputStream-returning method here.
     */
    @NonNull
    InputStream getCasTicket(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    @NonNull
    WebInterfaceInfo detectWebInterface(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    PNAResponse downloadPNAgentResource(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    /**
     * Overloaded with the CHttpGet variant below; both return a PNAResponse, and the overload is
     * chosen by the HTTP request type the caller has built.
     */
    @NonNull
    PNAResponse downloadPNAICA(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    @NonNull
    PNAResponse downloadPNAICA(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    InputStream downloadPNAgentConfig(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    InputStream downloadSFEndPointDocument(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    InputStream downloadSFAccountDocument(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    InputStream downloadSFResourceDocument(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    InputStream downloadSFDiscoveryDocument(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    InputStream downloadSFICA(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    @NonNull
    InputStream downloadSFWebConfig(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    /**
     * Paired with the CHttpGet overload below; the returned SFWebAjaxResponse carries the status
     * code and headers as well as the body, so callers can check the status instead of relying on
     * an exception.
     */
    @NonNull
    SFWebAjaxResponse executeAjaxRequest(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    @NonNull
    SFWebAjaxResponse executeAjaxRequest(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    SFWebCacheResponse downloadSFWebFile(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    InputStream downloadSFWebUserName(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    @NonNull
    InputStream downloadSFImage(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    /**
     * One method serves both kinds of download, and the boolean flag picks between them, so
     * callers must pass the flag matching the resource they request.
     */
    @NonNull
    SFWebCacheResponse downloadSFWebHtmlOrManifest(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest, boolean htmlOrManifest) throws AMException;

    @NonNull
    SFWebCacheResponse authenticateSFWeb(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    @NonNull
    String getGatewayDiscoveryDocument(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet httpRequest) throws AMException;

    @NonNull
    boolean isURLReachable(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpGet request) throws AMException;

    /**
     * Unlike most methods here, it takes a bare URL rather than a prepared CHttpGet or CHttpPost
     * request.
     */
    @NonNull
    Gateway detectGateway(@NonNull AMParams.AMRequestParams requestParams, @NonNull URL request) throws AMException;

    /**
     * The parameters are boxed Booleans and a String without annotations, so null is accepted by
     * the signature. Failure is reported as the auth library's AuthManException rather than
     * AMException, so callers need a separate catch for it.
     */
    @NonNull
    AuthMan.LogonSessionInfo getGatewayAuthDataForStore(String storeVersion, Boolean requiresAgAuth, Boolean fetchLatest) throws AuthManException;

    @NonNull
    InputStream registerDemoAccount(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    @NonNull
    InputStream getSFSaaSAppUrl(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    /**
     * Combines a base URL and a path into a URI, reporting an invalid result as AMException
     * instead of an unchecked URI error.
     */
    @NonNull
    URI getURIFromURL(@NonNull String baseUrl, @NonNull String path) throws AMException;

    @NonNull
    InputStream updateSFResourceSubscription(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    @NonNull
    InputStream getSFActiveSessionList(@NonNull AMParams.AMRequestParams requestParams, @NonNull CHttpPost httpRequest) throws AMException;

    /**
     * Builds a store configuration from the friendly name alone; getUpdatedStoreConfig below takes
     * this result as its starting point.
     */
    @NonNull
    AMParams.AMStoreConfig getDefaultStoreConfig(@NonNull String friendlyName) throws AMException;

    /**
     * Takes the default configuration together with the preferred gateway and returns an updated
     * config. The gateways and beacons lists may be null, and isHTTTPS is passed as a plain flag.
     */
    @NonNull
    AMParams.AMStoreConfig getUpdatedStoreConfig(@NonNull AMParams.AMStoreConfig defaultStoreConfig, @NonNull Gateway preferredGateway, @Nullable List<Gateway> gateways, @Nullable List<Beacon> beacons, boolean isHTTTPS) throws AMException;

    /**
     * Declares no checked exceptions, so implementations must classify the exception without
     * throwing a checked one of their own.
     */
    @NonNull
    ErrorType getErrorType(@NonNull Exception e);
}
