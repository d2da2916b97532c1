package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import android.support.annotation.NonNull;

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
import com.pelvaro.client.Receiver.repository.stores.documents.DiscoveryDocument;
import com.pelvaro.client.Receiver.util.HttpUtil;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Service that downloads the StoreFront discovery document
 */
public class DiscoveryService extends ApiService implements IApiService.StoreApi {
    private static final String TAG = "DiscoveryService";

    /**
     * Validates the request, checks that the store is a StoreFront store, downloads its discovery
     * document and stores it on that store. Every exit goes through getResponse, so the caller
     * always gets a response object and never a null.
     */
    @NonNull
    @Override
    public StoreParams.ApiParams.Response executeRequest(@NonNull StoreParams.ApiParams.Request request) {

        /** Set up the request and validate it */
        setRequest(request);
        // checkRequest reports problems through getErrorType below, so the error codes it yields
        // are the discovery-specific ones.
        ErrorType error = checkRequest(request);
        if (error != null) {
            setResponseAndError(false, error);
            return getResponse(request);
        }

        // A store of any other type is turned into null here, so the next check covers both a
        // missing cast and a wrong store type.
        CitrixStoreFront store =
                request.getStore() instanceof CitrixStoreFront ? (CitrixStoreFront) request.getStore() : null;

        if (store == null) {
            /** store is not a StoreFront store */
            setResponseAndError(false, ErrorType.ERROR_DISCOVERY_DOCUMENT_INVALID_STORE);
            return getResponse(request);
        }

        /** Get the discovery document uri from the store */
        URI discoveryDocumentURI = store.getDiscoveryDocumentUri();
        if (discoveryDocumentURI == null) {
            setResponseAndError(false, ErrorType.ERROR_DISCOVERY_DOCUMENT_URI_NULL);
            return getResponse(request);
        } else {
            /** Attempting to download discovery document */
            DiscoveryDocument discoveryDocument = downloadDiscoveryDocument(
                    discoveryDocumentURI,
                    request.getStore().getStoreId());

            // No error is set here because downloadDiscoveryDocument has already recorded it
            // through caughtException before returning null.
            if (discoveryDocument == null) {
                /** An error occurred downloading document */
                return getResponse(request);
            } else {
                /** Discovery document downloaded successfully */
                store.setDiscoveryDocument(discoveryDocument);
                // The document is attached to the store before success is reported, so anyone
                // reading the success response can rely on the store holding it.
                setResponseAndError(true, null);
                return getResponse(request);
            }
        }
    }

    /**
     * Fetch the Discovery Document from the discovery
     * uri by using the AuthManager to do a get on it.
     *
     * @param discoveryDocumentURI uri from which to download discovery document
     * @return null if any error occured during downloading and parsing
     * else discovery document is returned
     */
    private DiscoveryDocument downloadDiscoveryDocument(@NonNull URI discoveryDocumentURI, String storeId) {

        // Stays null on every failure path, and each early return hands back this null.
        DiscoveryDocument discoveryDocument = null;
        InputStream is = null;

        /** Get AuthManager instance to perform the downloading of the discovery
         * document
         */
        IAuthManager authManager = InjectionFactory.getAuthManager();

        /** Generate AM Request */
        AMParams.AMRequestParams amRequest = null;
        try {
            // If the auth request cannot be built, nothing is sent; there is no stream yet, so
            // null is passed for closing.
            amRequest = generateAMRequest(storeId);
        } catch (AMException e) {
            e.printStackTrace();
            caughtException(e, e.getType(), null);
            return discoveryDocument;
        }

        CHttpGet httpGet = new CHttpGet(discoveryDocumentURI);

        /** Add required headers to the discovery document request */
        HttpUtil.setCommonHeaders(httpGet);
        // The Accept header picks the discovery content type; the other services send the same
        // common headers with a different Accept value.
        HttpUtil.setAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_DISCOVERY_CONTENT_TYPE);


        try {
            /** Download the discovery document through the auth manager */
            is = authManager.downloadSFDiscoveryDocument(amRequest, httpGet);
        } catch (AMException e) {
            // The stream is passed so caughtException can release it; after a failed download it
            // is still null.
            caughtException(e, e.getType(), is);
            return discoveryDocument;
        }

        /** Instantiate a discovery document parser from Injection factory */
        CParser<DiscoveryDocument> parser = null;
        try {
            // The parser is fetched only after the download, so the stream already exists and is
            // handed to caughtException for cleanup if this fails.
            parser = StoreInjectionFactory.getDiscoveryDocumentParser();
        } catch (XmlPullParserException e) {
            caughtException(
                    e,
                    ErrorType.ERROR_DISCOVERY_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION,
                    is);
            return discoveryDocument;
        }

        /** parse the xml response stream*/
        try {
            // A parse failure returns before generate, so a partly parsed document is never
            // returned.
            parser.parse(is);
        } catch (ParserException e) {
            caughtException(
                    e,
                    ErrorType.ERROR_DISCOVERY_DOCUMENT_XML_PARSER_PARSING_EXCEPTION,
                    is);
            return discoveryDocument;
        }

        /** close the stream */
        AMUtils.closeStream(is);

        /** generate the discovery document from parsing of the xml stream */
        discoveryDocument = parser.generate();

        /** Return the discovery document model for successfully parsed response */
        return discoveryDocument;
    }

    @Override
    protected ErrorType getErrorType(ServiceErrorType eErrorType) {
        // Maps generic request-validation failures onto discovery-document error codes; anything
        // not listed falls back to the invalid-request code.
        ErrorType errorType;
        switch (eErrorType) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_DISCOVERY_DOCUMENT_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_DISCOVERY_DOCUMENT_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_DISCOVERY_DOCUMENT_INVALID_REQUEST;
        }
        return errorType;
    }

    @Override
    protected ResponseType getResponseType(boolean success) {
        // Chooses the response type that setResponseAndError reports for this service.
        return (success) ? ResponseType.DISCOVERY_DOCUMENT_FOUND : ResponseType.DISCOVERY_DOCUMENT_NOT_FOUND;
    }
}
