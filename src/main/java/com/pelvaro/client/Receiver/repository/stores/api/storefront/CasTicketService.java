/*
 * Refreshes the CAS ticket of a StoreFront store: it checks whether a refresh is due, posts to the
 * store's gateway URI through the auth client, parses the reply into EventHubSettings and saves
 * them for the store. executeRequest drives the checks and sets the result; requestCasTicket does
 * the fetch and parse and reports problems only through lastError and a null return. store and
 * casUrl are fields set in executeRequest and read by requestCasTicket and buildCasTicketRequest,
 * so those must run after it sets them.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import app.auth2.AuthServiceClient;
import app.cache.EventHubSettings;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.parse.DocumentParser;
import http.client.CustomHttpPost;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.storage.SessionEntryStorage;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class CasTicketService extends ApiService implements IApiService.StoreApi {

     //////////////////   SF Cas Ticket Service  /////////////////////////////////////////////////

    private StoreFrontStore store = null;
    private URI casUrl = null;
    /**
     * Text of the latest problem, set on each early exit and each failure of the fetch.
     */
    private String lastError = null;

    /**
     * Clears the cached EventHub data before fetching, so after a failure the cache stays empty
     * rather than holding the old ticket. Each failure sets lastError and returns null; the outer
     * catch turns any other exception, such as a failed cast or save, into the same null result.
     * On success the settings are saved under the store key in credentialStorage before being
     * returned.
     */
    private EventHubSettings requestCasTicket(SessionEntryStorage credentialStorage) {
        try {
            //clear eventHub cached data
            EventHubSettings.getInstance().clear();
            AuthServiceClient amService = getAmService();
            AMParams.AMAuthFlags flags = null;
            try {
                // store is non-null here because executeRequest checks it before calling.
                flags = createAmParams(store.getNickname());
            } catch (AMException e) {
                lastError = e.getType().toString();
                AppLogger.info("CasTicketService", AppLogger.stackTraceOf(e));
                AppLogger.info("CasTicketService", e.getType().toString());
                return null;
            }

            if (flags == null) {
                lastError = ErrorType.ERROR_CAS_TICKET_PARAMS_NULL.toString();
                AppLogger.info("CasTicketService", ErrorType.ERROR_CAS_TICKET_PARAMS_NULL.toString());
                return null;
            }

            InputStream is = null;
            try {
                is = amService.fetchCertStream(flags,buildCasTicketRequest());
            } catch (AMException e) {
                lastError = e.getType().toString();
                AppLogger.info("CasTicketService", e.getType().toString());
                return null;
            }

            DocumentParser casTicketParser;
            try {
                casTicketParser = ServiceFactory2.createCasTicketParser();

            } catch (XmlPullParserException e) {
                lastError = ErrorType.ERROR_CAS_TICKET_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION.toString();
                AppLogger.info("CasTicketService", ErrorType.ERROR_CAS_TICKET_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION.toString());
                return null;
            }
            try {
                casTicketParser.parse(is);
            } catch (ParserException e) {
                lastError = ErrorType.ERROR_CAS_TICKET_XML_PARSER_PARSING_EXCEPTION.toString();
                AppLogger.info("CasTicketService", ErrorType.ERROR_CAS_TICKET_XML_PARSER_PARSING_EXCEPTION.toString());
                return null;
            }
            AMUtils.closeQuietly(is);
            EventHubSettings settings = (EventHubSettings) casTicketParser.generate();
            settings.save(store.getStoreKey(), credentialStorage);
            return settings;
        }catch (Exception e){
            lastError = e.toString();
            AppLogger.info("CasTicketService", e.toString());
            return null;
        }
    }

    @Override
    public BaseResponse executeRequest(BaseRequest request) {
        setRequest(request);

        ErrorType error = validateRequest(request);
        if (error !=null) {
            lastError = error.toString();
            AppLogger.info("CasTicketService", error.toString());
            // Validation failures, an invalid store and a missing URL all call setResult(true,
            // null), leaving lastError and the log as the only record of the reason.
            setResult(true,null);
            return buildStoreResult(request);
        }

        // The cast is guarded by store type rather than instanceof, so store is assigned only for
        // CITRIX_STOREFRONT stores.
        if (request.getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            store = (StoreFrontStore) request.getStore();
        }

        if (store == null) {
            lastError = ErrorType.ERROR_CAS_TICKET_INVALID_STORE.toString();
            AppLogger.info("CasTicketService", ErrorType.ERROR_CAS_TICKET_INVALID_STORE.toString());
            setResult(true,null);
            return buildStoreResult(request);
        }

        // When no refresh is due the result is set with false and
        // ERROR_CAS_TICKET_REFRESH_NOT_REQUIRED, the only path in this class that passes false.
        if (!store.haveToFetchCasToken(getCredentialStorage())) {
            lastError = ErrorType.ERROR_CAS_TICKET_REFRESH_NOT_REQUIRED.toString();
            AppLogger.warn("CasTicketService", "CasTicket refresh not required");
            setResult(false,ErrorType.ERROR_CAS_TICKET_REFRESH_NOT_REQUIRED);
            return buildStoreResult(request);
        }

        //re-fetch CAS ticket
        store.setCasTokenNeeded(false);
        // casUrl must be assigned before requestCasTicket, since buildCasTicketRequest reads the
        // field; the needed flag is already cleared even if this URI turns out null.
        casUrl = store.getGatewayUri();
        if (casUrl == null) {
            lastError = ErrorType.ERROR_CAS_TICKET_URL_NULL.toString();
            AppLogger.info("CasTicketService", ErrorType.ERROR_CAS_TICKET_URL_NULL.toString());
            setResult(true,null);
            return buildStoreResult(request);
        }

        // A null settings result, from any failure inside requestCasTicket, becomes
        // ERROR_CAS_TICKET_RESPONSE_UNEXPECTED; success records true with no error.
        EventHubSettings settings = requestCasTicket(getCredentialStorage());
        ErrorType err = null;
        if(settings == null)
            err = ErrorType.ERROR_CAS_TICKET_RESPONSE_UNEXPECTED;
        setResult(true,err);
        return buildStoreResult(request);
    }

    /**
     * Validation errors map to the SF subscription error types; REQUEST_NULL falls to the default.
     */
    @Override
    protected ErrorType mapServiceError(ServiceErrorType type) {
        switch (type) {
            case STORE_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_NO_STORE_URL;
            default:
                return ErrorType.ERROR_SF_SUBSCRITPION_INVALID_REQUEST;
        }
    }


    /**
     * true selects SF_CAS_TICKET_FOUND and false SF_CAS_TICKET_NOT_FOUND.
     */
    @Override
    protected ResponseType responseTypeFor(boolean error) {
        if (error) {
            return ResponseType.SF_CAS_TICKET_FOUND;
        }
        return ResponseType.SF_CAS_TICKET_NOT_FOUND;

    }

    //////////////// Convenience methods for invoking other prominent classes //////////////////////////////////////////////////////

    AuthServiceClient getAmService() {
        return ServiceLocator.getDataStore();
    }

    /**
     * Credential storage comes from ServiceFactory2 and is used both to decide whether a refresh
     * is due and to save the fetched settings.
     */
    protected SessionEntryStorage getCredentialStorage() {
        return ServiceFactory2.createStorageRepository();
    }

    /**
     * POST to casUrl with no body, carrying the common headers and the CAS ticket accept type.
     */
    protected CustomHttpPost buildCasTicketRequest() {
        CustomHttpPost request = new CustomHttpPost(casUrl);
        HttpUtil.addCommonPostHeaders(request);
        HttpUtil.setPostAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_CASTICKET_CONTENT_TYPE);
        return request;
    }


}
