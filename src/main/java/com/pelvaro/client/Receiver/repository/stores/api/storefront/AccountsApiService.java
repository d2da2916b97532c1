/*
 * Fetches a store's roaming accounts document with an authenticated GET and attaches the parsed
 * account and a roaming flag to the store. executeRequest validates the request, requires a
 * CitrixServerStore, derives the roaming accounts URI, then calls requestAccountDocument, which
 * records failures through the inherited setResult. Every path returns through buildStoreResult,
 * and the store is changed only on success.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import http.client.CustomHttpGet;
import app.parse.DocumentParser;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.api.ResponseData;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class AccountsApiService extends ApiService implements IApiService.StoreApi {

    /**
     * Returns a two-element array: index 0 holds the parsed document, cast to AccountDocument by
     * the caller, and index 1 the raw response data used for roaming detection. Any failure
     * records its error and returns null; the array is returned only after both slots are
     * assigned.
     */
    private Object[] requestAccountDocument(URI roamingURI, String storeName, boolean autoSelect) {

        Object[] result = new Object[2];
        AuthServiceClient amService = ServiceLocator.getDataStore();
        AMParams.AMAuthFlags flags = null;
        try {
            flags = createAmParams(storeName);
        } catch (AMException e) {
            AppLogger.traceError2("AccountsService", "AddAccount", "Exception caught:  in generateAMRequest " + e.getMessage());
            handleException(e, e.getType(), null);
            return null;
        }

        CustomHttpGet get = new CustomHttpGet(roamingURI);

        HttpUtil.addCommonGetHeaders(get);
        HttpUtil.setGetAcceptHeader(get, HttpUtil.AcceptHeaderType.ACCEPT_ACCOUNTS_CONTENT_TYPE);

        InputStream is;
        ResponseData responseData;
        try {
            // autoSelect goes to the auth client with the flags; the response data is kept with
            // the stream for the caller.
            responseData = amService.fetchResponseChecked(flags, get, autoSelect);
            is = responseData.getInputStream();
        } catch (AMException e) {
            AppLogger.traceError2("AccountsService", "AddAccount", "Exception caught: in downloadSFAccountDocument" + e.getMessage());
            setResult(false, e.getType());
            return null;
        }

        DocumentParser accountsDocumentParser;
        try {
            accountsDocumentParser = ServiceFactory2.createAccountDocumentParser();
        } catch (XmlPullParserException e) {
            AppLogger.traceError2("AccountsService", "AddAccount", "Exception caught: in getAccountDocumentParser " + e.getMessage());
            setResult(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION);
            return null;

        }
        try {
            accountsDocumentParser.parse(is);
        } catch (ParserException e) {
            AppLogger.traceError2("AccountsService", "AddAccount", "Exception caught in accountsDocumentParser.parse " + e.getMessage());
            setResult(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION);
            return null;
        }

        result[0] = accountsDocumentParser.generate();
        result[1] = responseData.getResponseData();
        return result;
    }

    @Override
    public BaseResponse executeRequest(BaseRequest request) {
        // Stored first so the cancellation check inside the flags can read this request's use
        // case.
        setRequest(request);
        ErrorType error = validateRequest(request);
        if (error != null) {
            setResult(false, error);
            return buildStoreResult(request);
        }

        // Only a CitrixServerStore carries the roaming URL; any other store type fails with
        // ERROR_ACCOUNTS_DOCUMENT_INVALID_STORE.
        CitrixServerStore store = null;
        if (request.getStore() instanceof CitrixServerStore) {
            store = (CitrixServerStore) request.getStore();
        }
        if (store == null) {
            setResult(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_INVALID_STORE);
            return buildStoreResult(request);
        }
        URI roamingURI = UrlUtil.getRoamingAccountsUri(store.getRoamingUrl());
        // A null URI returns without calling setResult, so the response carries whatever outcome
        // was stored earlier.
        if (roamingURI == null) {
            return buildStoreResult(request);
        }
        Object[] result = requestAccountDocument(roamingURI, request.getStore().getNickname(), request.isAutoSelect());
        if (result == null) {
            return buildStoreResult(request);
        }
        AccountDocument account = (AccountDocument) result[0];
        // Roaming counts as enabled when the response data holds a StoreFront instance id.
        boolean isRoamingEnabled = HttpUtil.hasStoreFrontInstanceId(result[1]);

        if (account == null)
            return buildStoreResult(request);

        // The store is changed only once a non-null account document is available.
        store.setRoaming(isRoamingEnabled);
        store.setAccount(account);

        setResult(true, null);
        return buildStoreResult(request);
    }

    /**
     * REQUEST_NULL has no case of its own and falls to the default invalid-request error.
     */
    @Override
    protected ErrorType mapServiceError(ServiceErrorType type) {
        switch (type) {
            case STORE_NULL:
                return ErrorType.ERROR_ACCOUNTS_DOCUMENT_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_ACCOUNTS_DOCUMENT_NO_STORE_URL;
            default:
                return ErrorType.ERROR_ACCOUNTS_DOCUMENT_INVALID_REQUEST;
        }
    }


    /**
     * true selects ACCOUNTS_DOCUMENT_FOUND and false NOT_FOUND; each failure here passes false and
     * success passes true.
     */
    @Override
    protected ResponseType responseTypeFor(boolean error) {
        if (error) {
            return ResponseType.ACCOUNTS_DOCUMENT_FOUND;
        }
        return ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND;

    }
}
