/*
 * Downloads and parses the discovery document for a StoreFront store. executeRequest checks the
 * request and the store, then calls fetchDiscoveryDocument. That method builds fetch flags with
 * certificate validation and a GET with the discovery Accept header. It streams the response
 * through the store parser and returns both the parsed document and the raw response data. On
 * success the document and an auto-launch flag derived from the response are saved on the
 * StoreFrontStore; each failure path records an error through the ApiService base and returns the
 * store result.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import app.auth2.AuthServiceClient;
import app.cache.DiscoveryDocument;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.parse.DocumentParser;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.api.ResponseData;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import http.client.CustomHttpGet;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class StoreFrontDiscoveryService extends ApiService implements IApiService.StoreApi {

    /**
     * Returns a two-slot array: slot 0 holds the parsed document from the parser's generate, slot
     * 1 the raw response data from ResponseData. It returns null on any failure, after
     * handleException has recorded the error, so callers need only a null check.
     */
    private Object[] fetchDiscoveryDocument(URI storeUrl, String accountId) {
        Object[] result = new Object[2];

        AuthServiceClient amService = ServiceLocator.getDataStore();
        AMParams.AMAuthFlags flags;
        try {
            // The store nickname passed in is used as the account id for the flags, and
            // certificate validation is switched on for this download.
            flags = createAmParams(accountId);
            flags.setValidateCertificate(true);
        } catch (AMException e) {
            AppLogger.info("DiscoveryService", AppLogger.stackTraceOf(e));
            handleException(e, e.getType(), null);
            return null;
        }

        CustomHttpGet get = buildDiscoveryRequest(storeUrl);

        InputStream responseStream = null;
        ResponseData responseData = null;

        try {
            responseData = amService.fetchResponse(flags, get);
            responseStream = responseData.getInputStream();
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }
        DocumentParser dParser = null;
        try {
            dParser = ServiceFactory2.createStoreParser();
        } catch (XmlPullParserException e) {
            // From here on the response stream is open, so it is handed to handleException with
            // the error instead of null.
            handleException(e, ErrorType.ERROR_DISCOVERY_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, responseStream);
            return null;
        }
        try {
            dParser.parse(responseStream);
        } catch (ParserException e) {
            handleException(e, ErrorType.ERROR_DISCOVERY_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, responseStream);
            return null;
        }
        // The stream is closed only after a successful parse; generate then builds the document
        // from the parser's own state.
        AMUtils.closeQuietly(responseStream);
        result[0] = dParser.generate();
        result[1] = responseData.getResponseData();
        return result;
    }

    private CustomHttpGet buildDiscoveryRequest(URI endpoint) {
        CustomHttpGet get = new CustomHttpGet(endpoint);
        HttpUtil.addCommonGetHeaders(get);
        HttpUtil.setGetAcceptHeader(get, HttpUtil.AcceptHeaderType.ACCEPT_DISCOVERY_CONTENT_TYPE);
        return get;
    }

    @Override
    public BaseResponse executeRequest(BaseRequest request) {
        // The request is saved on the base class first, because setResult and buildStoreResult
        // work from that saved state.
        setRequest(request);
        ErrorType error = validateRequest(request);
        if (error != null) {
            setResult(false, error);
            return buildStoreResult(request);
        }

        StoreFrontStore citrixStoreFront = null;
        // Any store that is not a StoreFrontStore leaves this null and fails with the
        // invalid-store error.
        if (request.getStore() instanceof StoreFrontStore) {
            citrixStoreFront = (StoreFrontStore) request.getStore();
        }
        if (citrixStoreFront == null) {
            setResult(false, ErrorType.ERROR_DISCOVERY_DOCUMENT_INVALID_STORE);
            return buildStoreResult(request);
        }
        URI url = citrixStoreFront.getStoreEndpoint();
        if (url == null) {
            setResult(false, ErrorType.ERROR_DISCOVERY_DOCUMENT_URI_NULL);
            return buildStoreResult(request);
        }
        Object[] responseObj = fetchDiscoveryDocument(url, (request.getStore()).getNickname());
        // A null array means fetchDiscoveryDocument has already recorded the failure, so no
        // further result is set here.
        if (responseObj == null) {
            return buildStoreResult(request);
        }

        DiscoveryDocument response = (DiscoveryDocument) responseObj[0];
        // Auto-launch is turned on only when HttpUtil finds a StoreFront instance id in the raw
        // response data from slot 1.
        boolean isAutoLaunchEnabled = HttpUtil.hasStoreFrontInstanceId(responseObj[1]);
        if (response == null) {
            return buildStoreResult(request);
        }
        citrixStoreFront.setDiscoveryDocument(response);
        citrixStoreFront.setAutoLaunchEnabled(isAutoLaunchEnabled);
        setResult(true, null);
        return buildStoreResult(request);
    }

    @Override
    protected ErrorType mapServiceError(ApiService.ServiceErrorType serviceErrorType) {
        // Translates the generic validation failures from the base class into discovery-specific
        // codes; any kind other than STORE_NULL and STORE_URL_NULL maps to the invalid-request
        // code.
        switch (serviceErrorType) {
            case STORE_NULL:
                return ErrorType.ERROR_DISCOVERY_DOCUMENT_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_DISCOVERY_DOCUMENT_NO_STORE_URL;
            default:
                return ErrorType.ERROR_DISCOVERY_DOCUMENT_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean success) {
        return success ? ResponseType.DISCOVERY_DOCUMENT_FOUND : ResponseType.DISCOVERY_DOCUMENT_NOT_FOUND;
    }
}
