/*
 * Obtains a SaaS application URL by posting a resource's content location to its one-time ticket
 * URL and returning the reply text as the response message. addResource checks that the request
 * carries an SfResource and calls fetchSaasAppUrl. fetchSaasAppUrl builds the POST, adds headers
 * including the capability header from attachAuthHeader, and stores the reply in the saasAppUrl
 * field. addResource reads that field only after fetchSaasAppUrl returned 0.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import http.client.CustomHttpPost;
import http.client.CustomStringEntity;

import resources.ResourceIds;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams.AMAuthFlags;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService.ResourceApi;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.HttpUtil.AcceptHeaderType;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

import app.auth2.AuthServiceClient;
import app.factory.ServiceLocator;
import flags.FeatureFlags;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

/**
 * Service to Get SaaS App URL Service.
 */
public class SFGetSaasAppUrlService extends ApiService implements ResourceApi {
    /**
     * Holds the last URL fetched by this instance and is not cleared between requests, which is
     * why it is read only on the success path.
     */
    private String saasAppUrl = null;

    /**
     * Returns 0 after storing the reply in saasAppUrl, or -1 after recording an error.
     */
    private int fetchSaasAppUrl(final SfResource resource, String storeNickName) {

        final AuthServiceClient dataAuthManager = ServiceLocator.getDataStore();
        InputStream stream = null;

        AMAuthFlags amParams = null;
        try {
            amParams = createAmParams(storeNickName);
        } catch (final AMException e) {
            handleException(e, e.getType(), null);
            return -1;
        }

        if (amParams == null) {
            setResult(false, ErrorType.GET_SAAS_APP_PARAMS_NULL);
            return -1;
        }

        // toUri can give null for the ticket URL; that case is reported as a missing access token
        // URI.
        final URI oneTimeUri = UrlUtil.toUri(resource.getAccessOneTimeTicketUrl().toExternalForm());
        if (oneTimeUri == null) {
            setResult(false, ErrorType.GET_SAAS_APP_ACCESS_TOKEN_URI_NULL);
            return -1;
        }

        final CustomHttpPost httpRequest = new CustomHttpPost(oneTimeUri);

        String body = null;
        StringEntity se = null;
        // The resource's content location is sent unchanged as the request body.
        body = resource.getContentLocation();

        try {
            se = new CustomStringEntity(body, HTTP.UTF_8);
        } catch (final UnsupportedEncodingException e) {
            handleException(e, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return -1;
        }
        se.setContentEncoding(HTTP.UTF_8);
        httpRequest.setEntity(se);

        HttpUtil.addCommonPostHeaders(httpRequest);
        // The capability header goes on after the common headers and before the Accept header; its
        // value depends on a per-store feature flag.
        attachAuthHeader(storeNickName, httpRequest);

        HttpUtil.setPostAcceptHeader(httpRequest, AcceptHeaderType.ACCEPT_ALL);

        try {
            stream = dataAuthManager.fetchProxyStream(amParams, httpRequest);
            // The reply is read with one read call into a buffer sized by available(), then turned
            // into a String with the platform default charset and logged.
            final int streamSize = stream.available();
            final byte[] data = new byte[streamSize];
            stream.read(data);
            final String saasAppUrlResponse = new String(data);
            AppLogger.warn("SFGetSaasAppUrlService", "SaaS App Url:" + saasAppUrlResponse);
            this.saasAppUrl = saasAppUrlResponse;
        } catch (final AMException e) {
            handleException(e, e.getType(), stream);
            return -1;
        } catch (final IOException e) {
            // A read failure reuses the access-token-URI error code.
            handleException(e, ErrorType.GET_SAAS_APP_ACCESS_TOKEN_URI_NULL, stream);
            return -1;
        }
        return 0;
    }

    /**
     * Service API function to fetch SaaS App Url from Citrix StoreFront.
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

        final Resource resource = request.getResource();
        if (resource == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_NULL);
            return buildResourceResult(request);
        }

        // Only SfResource exposes the ticket URL and content location that the fetch needs.
        if (!(resource instanceof SfResource)) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE);
            return buildResourceResult(request);
        }

        final int result = fetchSaasAppUrl((SfResource) resource, request.getStore().getNickname());
        if (result != 0) {
            return buildResourceResult(request);
        }
        MessageResponse response = buildResourceResult(request);
        response.setMessage(saasAppUrl);
        setResult(true, null);
        return response;
    }

    @Override
    protected ErrorType mapServiceError(final ServiceErrorType error) {
        // Maps the generic store-null and missing-URL errors to the GET_SAAS_APP_ codes; any other
        // kind becomes that group's invalid-request code.
        switch (error) {
        case STORE_NULL:
            return ErrorType.GET_SAAS_APP_STORE_NULL;
        case STORE_URL_NULL:
            return ErrorType.GET_SAAS_APP_STORE_NO_STORE_URL;
        default:
            return ErrorType.GET_SAAS_APP_STORE_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean wasSuccessful) {
        return wasSuccessful ? ResponseType.SF_GET_SAAS_APP_URL_SUCCESS : ResponseType.SF_GET_SAAS_APP_URL_FAILED;
    }

    /**
     * Attach auth header for StoreFront fetch operations.
     *
     * @param storeNickName Store nickname.
     * @param httpMethod
     *            Http method to add header to.
     */
    public void attachAuthHeader(String storeNickName, final CustomHttpPost httpMethod) {
        // The caps feature flag is looked up for this store nickname, so stores can differ; its
        // boolean is passed to HttpUtil.setCwaCapsHeader on the POST.
        final boolean shouldEnableMFA = FeatureFlags.getInstance().isEnabledFor(ResourceIds.FEATURE_CWA_CAPS, storeNickName);

        HttpUtil.setCwaCapsHeader(httpMethod, shouldEnableMFA);
    }
}
