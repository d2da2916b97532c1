/*
 * Obtains a store's session configuration and session id through two POST requests. executeRequest
 * validates the request and, unless the store already has both a session config and credentials,
 * posts to the store's config URI and parses the reply into a ValueHolder. The value of that
 * holder is resolved against the home URL, posted to in turn, and its response body is read as the
 * session id. The store is updated only after both steps succeed, and failures are recorded
 * through setResult or handleException from ApiService.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import app.cache.ValueHolder;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams.AMAuthFlags;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.StreamUtils;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.parse.DocumentParser;

import http.client.CustomHttpPost;

import static com.pelvaro.client.Receiver.config.ErrorType.*;

public class WebConfigService extends ApiService implements IApiService.StoreApi {

    /**
     * Posts to configUri and returns the response body as a string, or null after recording an
     * error. The stream is closed here once it has been read.
     */
    private String fetchConfigText(URI configUri, String nickName)  {
        AuthServiceClient authServiceClient = ServiceLocator.getDataStore();


        AMAuthFlags params;
        try {
            params = createAmParams(nickName);
        }catch (AMException ame) {
            handleException(ame, ame.getType(), null);
            return null;
        }
        // A null params object is reported with its own error code rather than passed to the
        // client.
        if (params == null) {
            setResult(false, ERROR_SF_WEB_CONFIG_USERNAME_PARAMS_NULL);
            return null;
        }

        CustomHttpPost customHttpPost = new CustomHttpPost(configUri);

        HttpUtil.addCommonPostHeaders(customHttpPost);
        HttpUtil.setPostAcceptHeader(customHttpPost, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE);

        InputStream is = null;

        try {
            is = authServiceClient.fetchFormStream(params, customHttpPost);
        }catch (AMException ame) {
            handleException(ame, ame.getType(), is);
            return null;
        }
        String authHeader = AMUtils.readStreamAsString(is);
        AMUtils.closeQuietly(is);
        return authHeader;
    }

    /**
     * Posts to configUri and parses the reply with the web config parser into a ValueHolder.
     * Returns null after recording an error at any step; each failure after the request passes the
     * stream to handleException.
     */
    private ValueHolder fetchConfigDocument(URI configUri, String nickName)  {
        AuthServiceClient authServiceClient = ServiceLocator.getDataStore();
        DocumentParser parser = null;
        AMAuthFlags params;
        try {
            params = createAmParams(nickName);
        }catch (AMException ame) {
            handleException(ame, ame.getType(), null);
            return null;
        }
        if (params == null) {
            setResult(false, ERROR_SF_WEB_CONFIG_PARAMS_NULL);
            return null;
        }

        CustomHttpPost customHttpPost = new CustomHttpPost(configUri);

        HttpUtil.addCommonPostHeaders(customHttpPost);
        // The Accept header here differs from the one in fetchConfigText, so each of the two
        // requests asks for its own content type.
        HttpUtil.setPostAcceptHeader(customHttpPost, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_USER_NAME_CONTENT_TYPE);

        InputStream is = null;

        try {
        is = authServiceClient.fetchSessionStream(params, customHttpPost);
        }catch (AMException ame) {
            handleException(ame, ame.getType(), is);
            return null;
        }

        try {
            parser = ServiceFactory2.createWebConfigParser();
        }catch (XmlPullParserException xe) {
            handleException(xe, ERROR_SF_ICA_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, is);
            return null;
        }

        try {
            parser.parse(is);
        } catch (ParserException xe) {
            handleException(xe, ERROR_SF_ICA_XML_PARSER_PARSING_EXCEPTION, is);
            return null;
        }

        AMUtils.closeQuietly(is);
        // The stream is closed before generate() is called, and the result is cast to ValueHolder.
        return (ValueHolder) parser.generate();
    }

    @Override
    public BaseResponse executeRequest(BaseRequest request) {
        setRequest(request);

        // A non-null value is the error code for the failed validation, and it ends the request.
        ErrorType val = validateRequest(request);
        if (val != null) {
            setResult(false, val);
            return buildStoreResult(request);
        }

        StoreFrontStore store = null;
        if (request.getStore() instanceof StoreFrontStore) {
            store = (StoreFrontStore) request.getStore();
        }
        // A store of any other type leaves store null and is rejected with
        // ERROR_SF_WEB_CONFIG_INVALID_STORE.
        if (store == null ) {
            setResult(false, ERROR_SF_WEB_CONFIG_INVALID_STORE);
            return buildStoreResult(request);
        }


        // config and session id have already been fetched
        if (store.hasSessionConfig() && store.hasCredentials()) {
            setResult(true, null);
            return buildStoreResult(request);
        }

        // The config URI is derived from the home URL; a null result stops the request with
        // ERROR_SF_WEB_CONFIG_URI_NULL.
        URI configUri = StreamUtils.getConfigUri(store.getHomeUrl());
        if (configUri == null) {
            setResult(false, ERROR_SF_WEB_CONFIG_URI_NULL);
            return buildStoreResult(request);
        }
        // This document has to be fetched first, because its value gives the URL for the
        // session-id request.
        ValueHolder sessionConfig = fetchConfigDocument(configUri, request.getStore().getNickname());
        if (sessionConfig == null) {
            return buildStoreResult(request);
        }

        String sessionConfigUrl = sessionConfig.getValue();
        URI userNameUri = UrlUtil.resolveRelativeUri(store.getHomeUrl(),sessionConfigUrl);
        String sessionId = fetchConfigText(userNameUri, store.getNickname());
        // A null session id returns the result as recorded so far, without changing the store.
        if (sessionId == null) {
            return buildStoreResult(request);
        }
        // Both values are written together only after both fetches succeed, so any failure leaves
        // the store's earlier state as it was.
        store.setSessionConfig(sessionConfig);
        store.setSessionId(sessionId);
        setResult(true, null);
        return buildStoreResult(request);
    }


    @Override
    protected ErrorType mapServiceError(ServiceErrorType type) {
        // Translates the generic service error types into web-config codes; any type other than
        // the two listed maps to the invalid-request code.
        switch (type) {
            case STORE_NULL:
                return ERROR_SF_WEB_CONFIG_STORE_NULL;
            case STORE_URL_NULL:
                return ERROR_SF_WEB_CONFIG_NO_STORE_URL;
            default:
                return ERROR_SF_WEB_CONFIG_INVALID_REQUEST;
        }
    }


    @Override
    protected ResponseType responseTypeFor(boolean success) {
        return success ? ResponseType.WEB_CONFIG_FOUND : ResponseType.WEB_CONFIG_NOT_FOUND;
    }

}
