package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.http.CHttpGet;
import com.pelvaro.client.Receiver.repository.parsers.CParser;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.util.HttpUtil;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Service that downloads the StoreFront endpoint document
 */
public class EndPointService extends ApiService implements IApiService.StoreApi {

    /**
     * Same flow as the discovery service, but it fetches the endpoint document and attaches it to
     * the StoreFront store. Every exit returns through getResponse.
     */
    @NonNull
    @Override
    public StoreParams.ApiParams.Response executeRequest(@NonNull StoreParams.ApiParams.Request request) {

        /** Set up the request and validate it */
        setRequest(request);
        ErrorType error = checkRequest(request);
        if (error != null) {
            setResponseAndError(false, error);
            return getResponse(request);
        }

        // A store that is not a StoreFront store becomes null, and the next check then rejects it
        // with the invalid-store error.
        CitrixStoreFront store =
                request.getStore() instanceof CitrixStoreFront ? (CitrixStoreFront) request.getStore() : null;

        if (store == null) {
            /** store is not a StoreFront store */
            setResponseAndError(false, ErrorType.ERROR_ENDPOINT_DOCUMENT_INVALID_STORE);
            return getResponse(request);
        }

        /** Get the endpoint document uri from the store */
        URI endPointDocumentURI = store.getEndPointDocumentUri();
        if (endPointDocumentURI == null) {

            setResponseAndError(false, ErrorType.ERROR_ENDPOINT_DOCUMENT_URI_NULL);
            return getResponse(request);
        } else {
            /** Attempting to download endpoint document */
            EndPointDocument endPointDocument = downloadEndPointDocument(
                    endPointDocumentURI,
                    request.getStore().getStoreId());

            // A null document means downloadEndPointDocument has already recorded the error, so
            // only the response is returned here.
            if (endPointDocument == null) {
                /** An error occurred downloading document */
                return getResponse(request);
            } else {
                /** Endpoint document downloaded successfully */
                store.setEndPointDocument(endPointDocument);
                // The store is updated before success is reported, so the success response implies
                // the endpoint document is present on the store.
                setResponseAndError(true, null);
                return getResponse(request);
            }
        }
    }

    /**
     * Fetch the EndPoint Document from the given
     * uri by utilising the AuthManager to do a get on it.
     *
     * @param endPointDocumentURI uri from which to download endpoint document
     * @param storeId             id of the store
     * @return null if any error occured during downloading and parsing
     * else endpoint document is returned
     */
    @Nullable
    private EndPointDocument downloadEndPointDocument(@NonNull URI endPointDocumentURI, String storeId) {
        // Returned as null from every failure branch below.
        EndPointDocument endPointDocument = null;

        /** Get AuthManager instance to perform the downloading of the endpoint
         * document
         */
        IAuthManager authManager = InjectionFactory.getAuthManager();

        /** Generate AM Request */
        AMParams.AMRequestParams amRequest = null;
        try {
            // If the auth request cannot be built, the method returns before any HTTP request is
            // made; no stream exists yet, so null is passed.
            amRequest = generateAMRequest(storeId);
        } catch (AMException e) {
            e.printStackTrace();
            caughtException(e, e.getType(), null);
            return endPointDocument;
        }

        CHttpGet httpGet = new CHttpGet(endPointDocumentURI);

        /** Add required headers to the endpoint document request */
        HttpUtil.setCommonHeaders(httpGet);
        // The endpoint content type in the Accept header is what separates this GET from the
        // discovery GET.
        HttpUtil.setAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_ENDPOINT_CONTENT_TYPE);

        // Declared before the download so every later failure branch can hand it to
        // caughtException for cleanup.
        InputStream is = null;

        try {
            /** Download the endpoint document through the auth manager */
            is = authManager.downloadSFEndPointDocument(amRequest, httpGet);
        } catch (AMException e) {
            // After a failed download the stream is still null, but it is passed so handling
            // matches the other branches.
            caughtException(e, e.getType(), is);
            return endPointDocument;
        }

        /** Instantiate an endpoint document parser from Injection factory */
        CParser<EndPointDocument> parser = null;
        try {
            // The stream is already open at this point, so a parser setup failure passes it along
            // to be released.
            parser = StoreInjectionFactory.getEndPointDocumentParser();
        } catch (XmlPullParserException e) {
            caughtException(
                    e,
                    ErrorType.ERROR_ENDPOINT_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION,
                    is);
            return endPointDocument;
        }

        /** parse the xml response stream*/
        try {
            // The stream is closed on the success path only after parsing finishes, because the
            // parser reads from it.
            parser.parse(is);
        } catch (ParserException e) {
            caughtException(
                    e,
                    ErrorType.ERROR_ENDPOINT_DOCUMENT_XML_PARSER_PARSING_EXCEPTION,
                    is);

            return endPointDocument;
        }

        /** close the stream */
        AMUtils.closeStream(is);

        /** generate the endpoint document from parsing of the xml stream */
        endPointDocument = parser.generate();

        return endPointDocument;
    }

    @Override
    protected ErrorType getErrorType(ServiceErrorType eErrorType) {
        // Maps generic validation failures onto endpoint-document error codes; cases not listed
        // become the invalid-request code.
        ErrorType errorType;
        switch (eErrorType) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_ENDPOINT_DOCUMENT_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_ENDPOINT_DOCUMENT_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_ENDPOINT_DOCUMENT_INVALID_REQUEST;
        }
        return errorType;
    }

    @Override
    protected ResponseType getResponseType(boolean success) {
        // Chooses the response type that setResponseAndError reports for this service.
        return (success) ? ResponseType.ENDPOINT_DOCUMENT_FOUND : ResponseType.ENDPOINT_DOCUMENT_NOT_FOUND;
    }
}
