/*
 * Fetches a store's resource document with an authenticated GET, parses it into an
 * SFResourceDocument and sets it on the StoreFrontStore. addResource checks the request, the store
 * type and the service URI, then calls fetchResourceDocument, which builds the request through
 * createResourceRequest. Each failure is recorded through handleException or setResult before a
 * null document comes back, so in that case addResource only builds the response. For roaming
 * stores, GACS post-auth settings may also be fetched after parsing.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import resources.ResourceIds;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams.AMAuthFlags;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService.ResourceApi;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.HttpUtil.AcceptHeaderType;
import com.pelvaro.client.Receiver.util.autoconfig.utils.CemConfigurationService;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.parse.DocumentParser;
import flags.FeatureFlags;
import http.client.CustomHttpGet;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

/**
 * This service fetches the StoreFront resource document after user signs in and sets it on the store.
 * This service is used when user wants to fetch resources from the server.
 **/
public class ResourceService extends ApiService implements ResourceApi {

    /**
     * Fetches StoreFront resource document.
     *
     * @param serviceUri
     *            The URI of the service
     *
     * @param storeNickname Store nickname.
     *
     * @return SFResourceDocument
     */
    private SFResourceDocument fetchResourceDocument(URI serviceUri, String storeNickname) {
        // Each failing step records its error and returns null; once the stream is open, parser
        // failures hand it to handleException.
        final AuthServiceClient dataAuthManager = ServiceLocator.getDataStore();

        AMAuthFlags amParams = null;
        try {
            amParams = createAmParams(storeNickname);
        } catch (final AMException e) {
            AppLogger.info("ResourceService", AppLogger.stackTraceOf(e));
            handleException(e, e.getType(), null);
            return null;
        }

        final CustomHttpGet httpRequest = createResourceRequest(serviceUri);

        InputStream stream = null;
        try {
            // Performs the authenticated GET, using the params built from the store nickname.
            stream = dataAuthManager.fetchAuthStream(amParams, httpRequest);
        } catch (final AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }

        DocumentParser parser = null;
        try {
            parser = ServiceFactory2.createResourceDocumentParser();
        } catch (final XmlPullParserException e) {
            handleException(e, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, stream);
            return null;
        }

        try {
            // Parsing consumes the stream before it is closed; generate is called only later,
            // after the optional settings fetch.
            parser.parse(stream);
        } catch (final ParserException e) {
            handleException(e, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, stream);
            return null;
        }
        AMUtils.closeQuietly(stream);

        // Roaming stores also fetch GACS post-auth settings when the feature is enabled.
        if (getRequest().getStore() != null && getRequest().getStore().isRoaming() && FeatureFlags.getInstance().isEnabled(ResourceIds.FEATURE_GACS_POSTAUTH)) {
            AppLogger.verbose("ResourceServiceGACSV2", "fetchGacsPostauthSettings called ");
            CemConfigurationService.fetchGacsPrePostauthSettings(getRequest().getStore(), getRequest().getUserInput(),
                                        Boolean.FALSE, null, true);
        }

        // The parser's output is cast to SFResourceDocument, so createResourceDocumentParser must
        // produce that type.
        final SFResourceDocument preParsedDocument = (SFResourceDocument) parser.generate();

        return preParsedDocument;
    }

    /**
     * Create a HTTP resource document request for StoreFront.
     *
     * @param serviceUri
     *            The URI of the service.
     *
     * @return CustomHttpGet
     */
    private CustomHttpGet createResourceRequest(URI serviceUri) {
        // Adds the shared GET headers, then the resource-document Accept header.
        final CustomHttpGet httpRequest = new CustomHttpGet(serviceUri);

        HttpUtil.addCommonGetHeaders(httpRequest);
        HttpUtil.setGetAcceptHeader(httpRequest, AcceptHeaderType.ACCEPT_RESOURCE_CONTENT_TYPE);

        return httpRequest;
    }

    /**
     * Service API function to fetch Citrix StoreFront resource document.
     * return MessageResponse
     */
    @Override
    public MessageResponse addResource(final ResourceStoreRequest request) {
        // reset any old state associated with this request
        setRequest(request);

        ErrorType error = validateRequest(request);
        if (error != null) {
            setResult(false, error);
            return buildResourceResult(request);
        }

        // A store that is not a StoreFrontStore gets the invalid-store error rather than a failed
        // cast.
        final StoreFrontStore store = (request.getStore() instanceof StoreFrontStore) ? (StoreFrontStore) request.getStore() : null;
        if (store == null) {
            setResult(false, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_INVALID_STORE);
            return buildResourceResult(request);
        }

        final URI serviceUri = store.getServiceUri();
        if (serviceUri == null) {
            setResult(false, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_URI_NULL);
            return buildResourceResult(request);
        }
        final SFResourceDocument document = fetchResourceDocument(serviceUri, request.getStore().getNickname());

        // A null document means fetchResourceDocument already recorded the failure, so only the
        // response is built.
        if (document == null) {
            return buildResourceResult(request);
        }

        // The store receives a document only when fetching and parsing both succeeded.
        store.setResourceDocument(document);

        setResult(true, null);
        return buildResourceResult(request);
    }

    @Override
    protected ErrorType mapServiceError(final ServiceErrorType error) {
        // Maps the generic store-null and missing-URL errors to resource-document codes; any other
        // kind becomes the resource-document invalid-request code.
        switch (error) {
        case STORE_NULL:
            return ErrorType.ERROR_SF_RESOURCE_DOCUMENT_STORE_NULL;
        case STORE_URL_NULL:
            return ErrorType.ERROR_SF_RESOURCE_DOCUMENT_NO_STORE_URL;
        default:
            return ErrorType.ERROR_SF_RESOURCE_DOCUMENT_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean wasSuccessful) {
        return wasSuccessful ? ResponseType.RESOURCES_FOUND : ResponseType.RESOURCES_NOT_FOUND;
    }
}
