/*
 * Sends a subscribe or unsubscribe update for one store resource as an HTTP POST, and reports the
 * outcome through the result state inherited from ApiService. addResource checks the request and
 * confirms the resource is an SfResource. It then calls sendSubscription with the request's
 * remembered flag and the store nickname. sendSubscription builds the auth parameters, an XML POST
 * to the resource's subscription URL, and headers, then passes the request to the data store
 * client. Each failed step records its error and returns -1. Only a 0 result leads addResource to
 * mark success and update the resource's favourite flag.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import app.auth2.AuthServiceClient;
import app.factory.ServiceLocator;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.XmlRequestBuilder;

import http.client.CustomHttpPost;
import http.client.CustomStringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.entity.StringEntity;

public class StoreFrontSubscriptionService extends ApiService implements IApiService.ResourceApi {

    /**
     * Returns 0 when every step finished without an exception and -1 otherwise. Before returning
     * -1 it has already recorded the error through setResult or handleException, so callers act on
     * the code alone.
     */
    private int sendSubscription(SfResource resource, boolean remember, String serviceConfig) {
        AuthServiceClient dataStore = ServiceLocator.getDataStore();

        //prepare request parameters
        AMParams.AMAuthFlags params = null;
        try {
            // The serviceConfig passed in is the store nickname, as supplied by addResource.
            params = createAmParams(serviceConfig);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return -1;
        }

        // A null result without an exception is reported separately from an AMException.
        if (params == null) {
            setResult(false, ErrorType.ERROR_SF_SUBSCRIPTION_PARAMS_NULL);
            return -1;
        }

        //create post request
        URI uri = UrlUtil.toUri(resource.getSubscriptionUrl().toExternalForm());
        if (uri == null) {
            setResult(false, ErrorType.ERROR_SF_SUBSCRIPTION_LAUNCH_URI_NULL);
            return -1;
        }
        CustomHttpPost post = new CustomHttpPost(uri);

        //create subscription body entity
        StringEntity body = null;
        try {
            final String strReq;
            // For example, remember true builds a "subscribe" update and false builds an
            // "unsubscribe" update. Both use the "merge" mode and the current device id.
            if (remember)
                strReq = XmlRequestBuilder.buildSubscriptionUpdateXml("subscribe", "merge", DeviceInfo.getDeviceId());
            else
                strReq = XmlRequestBuilder.buildSubscriptionUpdateXml("unsubscribe", "merge", DeviceInfo.getDeviceId());
            body = new CustomStringEntity(strReq, "UTF-8");
        } catch (TransformerException e) {
            handleException(e, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
            return -1;
        } catch (ParserConfigurationException e) {
            handleException(e, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
            return -1;
        } catch (UnsupportedEncodingException e) {
            handleException(e, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return -1;
        }

        //add subscription body entity
        body.setContentEncoding("UTF-8");
        body.setContentType("application/vnd.citrix.subscriptionupdate+xml");
        post.setEntity(body);

        //add headers
        HttpUtil.addCommonPostHeaders(post);
        // The Accept header is set after the common headers, so it takes the subscription-result
        // value.
        HttpUtil.setPostAcceptHeader(post, HttpUtil.AcceptHeaderType.ACCEPT_SF_SUBSCRIPTIONRESULT_CONFLICT_CONTENT_TYPE);

        //perform request
        try {
            // The returned stream is not read. Only a thrown AMException counts as a failure.
            dataStore.fetchAppListStream(params, post);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return -1;
        }

        return 0;
    }


    /**
     * setRequest runs first, so that the later setResult calls and buildResourceResult refer to
     * this request.
     */
    @Override
    public MessageResponse addResource(ResourceStoreRequest request) {
        setRequest(request);

        ErrorType error = super.validateRequest(request);
        if (error != null) {
            setResult(false, error);
            return buildResourceResult(request);
        }

        Resource resource = request.getResource();
        if (resource == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_NULL);
            return buildResourceResult(request);
        }

        if (!(resource instanceof SfResource)) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE);
            return buildResourceResult(request);
        }

        // A non-zero code returns straight away without another setResult, because
        // sendSubscription has already recorded the error.
        if (sendSubscription((SfResource) resource, request.isRemembered(), request.getStore().getNickname()) != 0)
            return buildResourceResult(request);

        setResult(true, null);

        // The favourite flag changes only after a successful send. For example, unsubscribing with
        // isRemembered false leaves the resource's favourite flag false.
        resource.setFavourite(request.isRemembered());

        return buildResourceResult(request);
    }


    /**
     * Maps the base class's generic validation failures to subscription error types. Every case
     * other than the two store cases becomes the invalid-request type.
     */
    @Override
    protected ErrorType mapServiceError(ServiceErrorType errorType) {
        switch (errorType) {
            case STORE_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_NO_STORE_URL;
            default:
                return ErrorType.ERROR_SF_SUBSCRITPION_INVALID_REQUEST;
        }
    }

    /**
     * The success flag chooses which subscription response type buildResourceResult reports.
     */
    @Override
    protected ResponseType responseTypeFor(boolean success) {
        return success ? ResponseType.SF_SUBSCRIPTION_SUCCESSFULL : ResponseType.SF_SUBSCRIPTION_FAILED;
    }

}
