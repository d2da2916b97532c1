/*
 * Downloads a StoreFront store's accounts document and attaches it to the store. executeRequest
 * validates the request, requires a CitrixServer, derives the accounts URI from the store's
 * account document URL, and passes it to downloadAccountDocument. That method issues a GET through
 * the auth manager and parses the returned stream into an AccountDocument. Failures record an
 * error through the inherited setResponseAndError or caughtException, and every path ends in
 * getResponse. The two overrides supply the accounts-specific error codes and response types.
 */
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
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.http.CHttpGet;
import com.pelvaro.client.Receiver.repository.parsers.CParser;
import com.pelvaro.client.Receiver.repository.stores.CitrixServer;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Service for retrieving account document.
 * StoreFront has accounts xml.
 */
public class AccountsService extends ApiService implements IApiService.StoreApi {
    private final static String TAG = "AccountsService";

    @Override
    protected ErrorType getErrorType(ServiceErrorType serviceError) {
        ErrorType error;

        switch (serviceError){
            case STORE_NULL:
                error = ErrorType.ERROR_ACCOUNTS_DOCUMENT_STORE_NULL;
                break;
            case STORE_URL_NULL:
                error = ErrorType.ERROR_ACCOUNTS_DOCUMENT_NO_STORE_URL;
                break;
            default:
                error = ErrorType.ERROR_ACCOUNTS_DOCUMENT_INVALID_REQUEST;
                break;
        }

        return error;
    }

    @Override
    protected ResponseType getResponseType(boolean documentFound){
        return documentFound ? ResponseType.ACCOUNTS_DOCUMENT_FOUND : ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND;
    }

    @NonNull
    @Override
    public StoreParams.ApiParams.Response executeRequest(@NonNull StoreParams.ApiParams.Request request){
        setRequest(request);
        AccountDocument accountDocument;

        // A non-null result from checkRequest is recorded as a failed response and returned before
        // any store access.
        ErrorType error = checkRequest(request);

        if (error != null){
            setResponseAndError(false, error);
            return getResponse(request);
        }

        // The request has the store url (CitrixServer)
        CitrixServer store = request.getStore() instanceof CitrixServer ? (CitrixServer)request.getStore() : null;

        // Only a CitrixServer store carries an account document URL, so any other store type is
        // rejected here.
        if (store == null){
            setResponseAndError(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_INVALID_STORE);
            return getResponse(request);
        }

        // UrlUtil turns the store's account document URL into the StoreFront accounts URI; a null
        // result ends the request below.
        URI accountURI = UrlUtil.getAccountsDocumentURIForSF(store.getAccountDocumentUrl());

        // No error is set on this path; the response is returned in the state left by setRequest.
        if (accountURI == null){
            return getResponse(request);
        }

        // request.getStore() is the same object as store here, so the id passed is that store's
        // id.
        accountDocument = downloadAccountDocument(accountURI, request.getStore().getStoreId());

        // A null document means downloadAccountDocument has already recorded why.
        if (accountDocument == null){
            return getResponse(request);
        }

        // The document is attached to the store, and the response marked successful, only when
        // parsing produced one.
        store.setAccountDocument(accountDocument);
        setResponseAndError(true, null);
        return getResponse(request);
    }

    /**
     * Returns the parsed document, or null after recording an error, so executeRequest never needs
     * to set one on failure.
     */
    private AccountDocument downloadAccountDocument(URI accountUri, String storeId) {
        IAuthManager authman = InjectionFactory.getAuthManager();

        AMParams.AMRequestParams sfParams = null;
        try {
            // Failure to build the auth parameters goes through caughtException, while download
            // failures below go through setResponseAndError; both record the AMException's own
            // type.
            sfParams = generateAMRequest(storeId);
        } catch (AMException e) {
            e.printStackTrace();
            caughtException(e, e.getType(),null);
            return null;
        }

        CHttpGet httpGet = new CHttpGet(accountUri);
        HttpUtil.setCommonHeaders(httpGet);
        // The Accept header asks for the accounts content type before the request is sent.
        HttpUtil.setAcceptHeader(httpGet,
                HttpUtil.AcceptHeaderType.ACCEPT_ACCOUNTS_CONTENT_TYPE);

        InputStream inputStream;

        try {
            // The auth manager performs the GET and returns the body stream that is parsed below.
            inputStream = authman.downloadSFAccountDocument(sfParams, httpGet);
        } catch (AMException amException) {
            amException.printStackTrace();
            setResponseAndError(false, amException.getType());
            return null;
        }

        AccountDocument accountDocument;

        CParser<AccountDocument> parser;
        try {
            // Parser creation and parsing failures each map to their own accounts error code.
            parser = StoreInjectionFactory.getAccountDocumentParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            setResponseAndError(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION);
            return null;
        }
        try {
            parser.parse(inputStream);
        } catch (ParserException e) {
            e.printStackTrace();
            setResponseAndError(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION);
            return null;
        }

        // generate builds the AccountDocument from what parse read, so it must run after a
        // successful parse.
        accountDocument = parser.generate();
        return accountDocument;
    }
}
