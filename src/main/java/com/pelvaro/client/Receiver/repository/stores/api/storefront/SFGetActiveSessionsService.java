/*
 * Posts a session-parameters XML body to a store's discovery URI and parses the reply into an
 * ActiveSessionResource. It then keeps the store resource whose name matches that resource's key.
 * executeRequest validates the request and stores the store and its discovery URI in fields. It
 * then calls requestActiveSessions, which relies on that URI already being set. The matched
 * resource lives in a static field that every instance shares and that is read through
 * getActiveSessions.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import http.client.CustomHttpPost;
import http.client.CustomStringEntity;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams.AMAuthFlags;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService.StoreApi;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.HttpUtil.AcceptHeaderType;
import com.pelvaro.client.Receiver.util.XmlRequestBuilder;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParserException;

import app.auth2.AuthServiceClient;
import app.cache.ActiveSessionResource;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.parse.DocumentParser;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

/**
 * Get Active Sessions from Store Front.
 */
public class SFGetActiveSessionsService extends ApiService implements StoreApi {
    /**
     * Static, so each executeRequest call overwrites, possibly with null, the value every caller
     * of getActiveSessions sees.
     */
    private static Resource activeSessions;
    private StoreFrontStore store = null;
    /**
     * Set by executeRequest before requestActiveSessions reads it as the POST target.
     */
    private URI storeUri = null;

    /**
     * Returns the parsed resource key, or null after recording an error at any failing step.
     */
    private String requestActiveSessions(String storeNickname) {
        final AuthServiceClient dataAuthManager = ServiceLocator.getDataStore();

        AMAuthFlags amParams = null;
        try {
            amParams = createAmParams(storeNickname);
        } catch (final AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }

        // createAmParams can also return null without throwing; that case gets its own error code.
        if (amParams == null) {
            setResult(false, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_PARAMS_NULL);
            return null;
        }

        final CustomHttpPost httpRequest = new CustomHttpPost(this.storeUri);

        String body = null;
        StringEntity se = null;
        try {
            // The device ID fills both the application ID and the session ID in the XML body.
            final String applicationId = DeviceInfo.getDeviceId();
            final String sessionId = DeviceInfo.getDeviceId();

            body = XmlRequestBuilder.buildSessionParamsXml(applicationId, sessionId);

            // The body is wrapped as UTF-8 text; the content encoding and the session-params
            // content type are set on the entity afterwards.
            se = new CustomStringEntity(body, HTTP.UTF_8);
        } catch (final TransformerException e) {
            handleException(e, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
            return null;
        } catch (final ParserConfigurationException e) {
            handleException(e, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
            return null;
        } catch (final UnsupportedEncodingException e) {
            handleException(e, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            AppLogger.info("SFGetActiveSessionsServ", AppLogger.stackTraceOf(e));
            return null;
        }

        se.setContentEncoding(HTTP.UTF_8);
        se.setContentType("application/vnd.citrix.sessionparams+xml");
        httpRequest.setEntity(se);

        HttpUtil.addCommonPostHeaders(httpRequest);
        HttpUtil.setPostAcceptHeader(httpRequest, AcceptHeaderType.ACCEPT_ACTIVESESSIONLIST_CONTENT_TYPE);

        InputStream stream = null;
        try {
            // Sends the POST with the auth params; unlike the parser failures below, an auth
            // failure passes no stream to handleException.
            stream = dataAuthManager.fetchSigningStream(amParams, httpRequest);

        } catch (final AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }

        DocumentParser parser = null;
        try {
            parser = ServiceFactory2.createActiveSessionListParser();
        } catch (final XmlPullParserException e) {
            handleException(e, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, stream);
            return null;
        }

        try {
            parser.parse(stream);
        } catch (final ParserException e) {
            handleException(e, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_XML_PARSER_PARSING_EXCEPTION, stream);
            return null;
        }

        AMUtils.closeQuietly(stream);

        // The generated document is cast to ActiveSessionResource, and only its resource key is
        // kept.
        final ActiveSessionResource res = (ActiveSessionResource) parser.generate();
        return res.getResourceKey();
    }

    /**
     * Get List of Active Sessions.
     * @return Returns List of Active Sessions
     */
    public static Resource getActiveSessions() {
        return activeSessions;
    }

   /**
    * Service API function to get the list of Active Sessions from  Citrix StoreFront.
    * return BaseResponse
    */
    @Override
    public BaseResponse executeRequest(BaseRequest aRequest) {
        // reset any old state associated with this request
        setRequest(aRequest);

        ErrorType error = validateRequest(aRequest);
        if (error != null) {
            setResult(false, error);
            return buildStoreResult(aRequest);
        }

        // The store is cast without a type check, so the request's store must be a StoreFrontStore
        // or null.
        store = (StoreFrontStore) aRequest.getStore();
        if (store == null) {
            setResult(false, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_URL_NULL);
            return buildStoreResult(aRequest);
        }

        // The discovery URI is the POST target; when it is missing, the same URL-null error as a
        // null store is used.
        storeUri = store.getDiscoveryUri();
        if (storeUri == null) {
            setResult(false, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_URL_NULL);
            return buildStoreResult(aRequest);
        }

        final String sessionKey = requestActiveSessions(aRequest.getStore().getNickname());
        if (sessionKey != null) {
             // The key is matched against resource names in the same store.
             activeSessions = store.findResourceByName(sessionKey);
        } else {
            activeSessions = null;
            // No active session key: report success
            setResult(true, null);
            return buildStoreResult(aRequest);
        }
        return buildStoreResult(aRequest);
    }

    @Override
    protected ErrorType mapServiceError(final ServiceErrorType error) {
        // Maps the generic store-null and missing-URL errors to the ERROR_SF_SUBSCRITPION_ codes;
        // any other kind gives that group's invalid-request code.
        switch (error) {
        case STORE_NULL:
            return ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL;
        case STORE_URL_NULL:
            return ErrorType.ERROR_SF_SUBSCRITPION_NO_STORE_URL;
        default:
            return ErrorType.ERROR_SF_SUBSCRITPION_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean wasSuccessful) {
        return wasSuccessful ? ResponseType.SF_ACTIVE_SESSION_LIST_SUCCESS : ResponseType.SF_ACTIVE_SESSION_LIST_FAILED;
    }
}
