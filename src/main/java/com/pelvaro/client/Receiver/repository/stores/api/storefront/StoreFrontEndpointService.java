/*
 * Downloads a StoreFront store's endpoint document and, alongside it, the gateway's endpoint
 * document and the IdP web view configuration, then saves all three on the StoreFrontStore.
 * executeRequest builds two RxJava Singles on an IO scheduler. downloadIdpConfiguration fetches
 * the gateway document through the app-stream path and passes it to buildIdpConfiguration, while
 * fetchEndpointDocument fetches the store's own document. zipWith joins the two into a Triple, and
 * blockingGet waits for both. Download failures never reach the zip as errors, because
 * fetchEndpointDocument turns them into a wrapper holding null; only a null store document stops
 * the update.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import app.cache.EndpointDocumentWrapper;
import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.parse.DocumentParser;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import http.client.CustomHttpGet;
import org.koin.core.qualifier.QualifierKt;
import flags.FeatureFlags;
import io.reactivex.SingleEmitter;
import io.reactivex.Single;
import io.reactivex.Single;
import io.reactivex.Scheduler;

import android.util.Pair;

import com.pelvaro.client.Receiver.common.AppPreferences;
import com.pelvaro.client.Receiver.common.Logger2;
import com.pelvaro.client.Receiver.common.NoDataError;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.stores.IdpConfigurationWebViewType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;

import java.io.InputStream;
import java.net.URI;

import kotlin.Triple;

import org.koin.java.KoinJavaComponent;
import org.xmlpull.v1.XmlPullParserException;

public class StoreFrontEndpointService extends ApiService implements IApiService.StoreApi {

    private final FeatureFlags appConfig;
    private final Logger2 logger;

    /**
     * Both dependencies are looked up from the Koin container once, when the service is
     * constructed.
     */
    public StoreFrontEndpointService() {
        appConfig = (FeatureFlags) KoinJavaComponent.get(FeatureFlags.class);
        logger = (Logger2) KoinJavaComponent.get(Logger2.class);
    }

    /**
     * Performs one blocking download and parse; authEndpoint selects the app-stream fetch used for
     * the gateway document instead of the plain stream fetch. It returns null after
     * handleException records the error, and emitEndpointDocument turns that null into a
     * NoDataError.
     */
    private EndPointDocument downloadEndpointDocument(URI endpoint, String accountId, boolean authEndpoint) {
        // Get End point document from the server
        EndPointDocument endPointDocument;
        DocumentParser dParser;
        AuthServiceClient amService = (AuthServiceClient) KoinJavaComponent.get(AuthServiceClient.class);

        AMParams.AMAuthFlags flags;
        try {
            flags = createAmParams(accountId);
            // Certificate validation is enabled for both the store download and the gateway
            // download.
            flags.setValidateCertificate(true);
        } catch (AMException e) {
            logger.logWarning("EndPointService", "AMException : " + e);
            handleException(e, e.getType(), null);
            return null;
        }

        CustomHttpGet get = new CustomHttpGet(endpoint);
        HttpUtil.addCommonGetHeaders(get);
        HttpUtil.setGetAcceptHeader(get, HttpUtil.AcceptHeaderType.ACCEPT_ENDPOINT_CONTENT_TYPE);

        InputStream responseStream;
        try {
            if (authEndpoint) {
                responseStream = amService.fetchAppStream(flags, get);
            } else {
                responseStream = amService.fetchStream(flags, get);
            }
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }

        // Once the stream is open, failures hand it to handleException together with the
        // endpoint-specific error code.
        try {
            dParser = ServiceFactory2.createEndpointParser();
        } catch (XmlPullParserException e) {
            handleException(e, ErrorType.ERROR_ENDPOINT_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, responseStream);
            return null;
        }

        try {
            dParser.parse(responseStream);
        } catch (ParserException e) {
            handleException(e, ErrorType.ERROR_ENDPOINT_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, responseStream);
            return null;
        }
        // The stream is closed only after a successful parse; the document comes from the parser's
        // state and is cast to EndPointDocument.
        AMUtils.closeQuietly(responseStream);
        endPointDocument = (EndPointDocument) dParser.generate();
        return endPointDocument;
    }

    @SuppressWarnings("unchecked")
    @Override
    public BaseResponse executeRequest(BaseRequest request) {
        logger.logVerbose("EndPointService", "Downloading endpoint documents");
        final ErrorType error;
        final URI endPointDocumentUri;
        final URI gatewayEndpointUri;
        EndPointDocument endpointDocument;
        IdpConfigurationWebViewType webViewType;
        // The request is saved on the base class before validation, because setResult and
        // buildStoreResult depend on it.
        setRequest(request);
        error = validateRequest(request);
        if (error != null) {
            setResult(false, error);
            AppLogger.traceFatal2("EndPointService", "AddAccount", "error came from checkRequest");
            return buildStoreResult(request);
        }
        if (request.getStore() instanceof StoreFrontStore) {
            StoreFrontStore citrixStoreFront = (StoreFrontStore) request.getStore();
            endPointDocumentUri = citrixStoreFront.getEndpointUri();
            if (endPointDocumentUri == null) {
                setResult(false, ErrorType.ERROR_ENDPOINT_DOCUMENT_URI_NULL);
                AppLogger.traceFatal2("EndPointService", "AddAccount", "store.getEndPointDocumentUri is null");
                return buildStoreResult(request);
            }

            // The gateway URI may be null and is not rejected here. In that case
            // downloadIdpConfiguration yields a null IdP document and the store's current web view
            // type.
            gatewayEndpointUri = citrixStoreFront.getGatewayEndpointUri();

            // The request's isEnabled flag decides whether the IdP configuration service is called
            // at all.
            final boolean isIdpEnabled = request.isEnabled();
            logger.logVerbose("EndPointService", "Download IDP configuration : " + isIdpEnabled);

            // Both downloads subscribe on this named IO scheduler so they can run at the same
            // time; blockingGet then holds the calling thread until both have emitted.
            final Scheduler defaultScheduler = (Scheduler) KoinJavaComponent.get(Scheduler.class, QualifierKt.named("defaultIOScheduler"));
            Triple<EndpointDocumentWrapper, IdpConfigurationWebViewType, EndpointDocumentWrapper> triplet =
                    (Triple<EndpointDocumentWrapper, IdpConfigurationWebViewType, EndpointDocumentWrapper>)
                    downloadIdpConfiguration(gatewayEndpointUri, citrixStoreFront, isIdpEnabled)
                            .subscribeOn(defaultScheduler)
                            // to get idpEndpointDocument + webViewType + endpointDocument
                            .zipWith(fetchEndpointDocument(endPointDocumentUri, citrixStoreFront.getNickname(), false).subscribeOn(defaultScheduler),
                                    (idp, endpoint) -> createTriple((Pair<EndPointDocument, IdpConfigurationWebViewType>) idp, (EndpointDocumentWrapper) endpoint))
                            .blockingGet();

            // The Triple holds the gateway document wrapper, the web view type and the store
            // document wrapper, in that order; either wrapper may hold null.
            EndPointDocument idpDocument = triplet.getFirst().getEndPointDocument();
            webViewType = triplet.getSecond();
            endpointDocument = triplet.getThird().getEndPointDocument();

            // endpoint document could not be downloaded
            if (endpointDocument == null) {
                AppLogger.traceFatal2("EndPointService", "AddAccount", "endpointDocument is null");
                return buildStoreResult(request);
            }
            // The three values are written to the store only once the store document is known to
            // be present; a null IdP document is stored as it is.
            citrixStoreFront.setConfigDocument(endpointDocument);
            citrixStoreFront.setIdpConfigDocument(idpDocument);
            citrixStoreFront.setWebViewType(webViewType);

            // After success, the current wall-clock time in milliseconds is saved under the
            // endpoints refresh key in the default shared preferences.
            AppLogger.traceInfo2("EndPointService", "AddAccount", "Successfully downloaded list of StoreFront REST  URLs");
            ((AppPreferences) KoinJavaComponent.get(AppPreferences.class, QualifierKt.named("defaultSharedPreference")))
                    .putLong("PreferenceEndpointsLastRefreshTime", System.currentTimeMillis());
            setResult(true, null);
            return buildStoreResult(request);
        } else {
            // Any store that is not a StoreFrontStore ends here with the invalid-store error.
            setResult(false, ErrorType.ERROR_ENDPOINT_DOCUMENT_INVALID_STORE);
            AppLogger.traceFatal2("EndPointService", "AddAccount", "store is not instanceof CitrixStoreFront");
            return buildStoreResult(request);
        }
    }

    // Pairs the IdP endpoint document with the web view type
    private static Pair<EndPointDocument, IdpConfigurationWebViewType> createPair(IdpConfigurationWebViewType idpConfigurationWebViewType, EndPointDocument endPointDocument) {
        // The pair puts the document first and the web view type second, which is the reverse of
        // the parameter order.
        return new Pair<>(endPointDocument, idpConfigurationWebViewType);
    }

    private static Triple<EndpointDocumentWrapper, IdpConfigurationWebViewType, EndpointDocumentWrapper> createTriple(
            Pair<EndPointDocument, IdpConfigurationWebViewType> idpT,
            EndpointDocumentWrapper endpointT) {
        // Re-wraps the IdP document so that both ends of the Triple use the same wrapper type as
        // the store document.
        return new Triple<>(new EndpointDocumentWrapper(idpT.first), idpT.second, endpointT);
    }


    /**
     * Fetches through the gateway path (isGatewayEndpoint true) and then builds the IdP
     * configuration from the result. fetchEndpointDocument never errors, so flatMap always runs,
     * even when the document is null.
     */
    Single downloadIdpConfiguration(final URI endpointDocumentURI, final StoreFrontStore store, final boolean enabled) {
        return fetchEndpointDocument(endpointDocumentURI, store.getNickname(), true)
                .flatMap(endpointDocumentWrapper -> buildIdpConfiguration(enabled, store, (EndpointDocumentWrapper) endpointDocumentWrapper));
    }

    private Single buildIdpConfiguration(final boolean isIdpEnabled, final StoreFrontStore store,
                                                 final EndpointDocumentWrapper endpointDocumentWrapper) {
        final EndPointDocument endPointDocument = endpointDocumentWrapper.getEndPointDocument();
        // The IdP service is asked only when isIdpEnabled is set and the downloaded document names
        // a client configuration URL. Otherwise the store's current web view type is paired with
        // the document unchanged.
        if (isIdpEnabled && endPointDocument != null && endPointDocument.getIdpClientConfigurationUrl() != null) {
            IdpConfigurationService idpConfigurationService = (IdpConfigurationService) KoinJavaComponent.get(IdpConfigurationService.class);
            String url = endPointDocument.getIdpClientConfigurationUrl() != null ? endPointDocument.getIdpClientConfigurationUrl().toString() : null;

            // If the IdP configuration call fails, the store's current web view type is used in
            // its place, so this Single also completes without error.
            return idpConfigurationService.getIdpConfiguration(store.getNickname(), url)
                    .onErrorReturnItem(store.getWebViewType())
                    .zipWith(Single.just(endPointDocument),
                            (idp, endpoint) -> createPair((IdpConfigurationWebViewType) idp, (EndPointDocument) endpoint));
        } else {
            logger.logVerbose("EndPointService", "Returning default IdpConfiguration as either AuthEndpoint document is null or feature not enabled");
            return Single.just(new Pair<>(endpointDocumentWrapper.getEndPointDocument(), store.getWebViewType()));
        }
    }

    Single fetchEndpointDocument(final URI endpointDocumentURI, final String accountId, final boolean isGatewayEndpoint) {
        // Wraps the blocking download in a Single. Any error, including NoDataError for a null URI
        // or a failed download, is replaced by a wrapper holding null.
        return Single
                .create(emitter -> emitEndpointDocument(endpointDocumentURI, isGatewayEndpoint, accountId, emitter))
                .onErrorReturnItem(new EndpointDocumentWrapper(null));
    }

    private void emitEndpointDocument(final URI endpointDocumentURI, final boolean isGatewayEndpoint, final String accountId, final SingleEmitter emitter) {
        // Skips the download when the subscriber has already been disposed.
        if (emitter.isDisposed()) {
            return;
        }
        // A null URI is reported as NoDataError, which fetchEndpointDocument then converts to an
        // empty wrapper.
        if (endpointDocumentURI == null) {
            logger.logWarning("EndPointService", "Downloading Endpoint document failed as uri is null, isAuthEndpoint : " + isGatewayEndpoint);
            emitter.onError(new NoDataError());
            return;
        }
        logger.logVerbose("EndPointService", "Downloading Endpoint document, isAuthEndpoint : " + isGatewayEndpoint);
        final EndPointDocument document = downloadEndpointDocument(endpointDocumentURI, accountId, isGatewayEndpoint);
        if (document != null) {
            emitter.onSuccess(new EndpointDocumentWrapper(document));
        } else {
            emitter.onError(new NoDataError());
        }
    }

    @Override
    protected ErrorType mapServiceError(ApiService.ServiceErrorType serviceErrorType) {
        // Maps the base class's validation failures to endpoint-specific codes; any other kind
        // becomes the invalid-request code.
        switch (serviceErrorType) {
            case STORE_NULL:
                return ErrorType.ERROR_ENDPOINT_DOCUMENT_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_ENDPOINT_DOCUMENT_NO_STORE_URL;
            default:
                return ErrorType.ERROR_ENDPOINT_DOCUMENT_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean success) {
        return success ? ResponseType.ENDPOINT_DOCUMENT_FOUND : ResponseType.ENDPOINT_DOCUMENT_NOT_FOUND;
    }
}
