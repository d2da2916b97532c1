/*
 * Sends one network request through the given client: execute fills in a default body and service
 * URL on the request, sets the complete URL through an overridable hook, and returns the client's
 * response. Subclasses can change the body and URL by overriding the two protected hooks. An
 * IOException from the client is logged and rethrown as MAMServicesException.
 */
package com.pelvaro.sdk.mamservices.implementation.services;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import java.io.IOException;
import java.net.URL;

import lombok.NonNull;

import okhttp3.RequestBody;
import okhttp3.Response;

public class BaseNetworkService {
    protected String name;
    protected Logger logger;

    public BaseNetworkService(String name) {
        logger = Logger.getLogger(name);
        this.name = name;
    }

    /**
     * The default returns the request URL unchanged.
     */
    protected URL buildCompleteUrl(MAMServices services, NetworkServicesRequest request)  {
        URL url = request.getUrl();
        logger.exit("getCompleteUrl", url);
        return url;
    }

    /**
     * A null body is the default; it is used only when the request has no body of its own.
     */
    protected RequestBody createRequestBody() {
        return null;
    }

    @NonNull
    public Response execute(MAMServices services, NetworkServicesClient client, NetworkServicesRequest request) {
        Response response;
        logger.enter("getService", request);
        // Fills the request in place, keeping any values the caller already set.
        if(request.getRequestBody() == null)
            request.setRequestBody(createRequestBody());
        if(request.getServiceUrl() == null)
            request.setServiceUrl(request.getUrl());
        // The complete URL is always recomputed, after the service URL default, so an override can
        // read it.
        request.setCompleteUrl(buildCompleteUrl(services, request));
        try {
            response = client.getResponse(request);
            logger.exit("getService", response);
            return response;
        } catch (IOException e) {
            logger.error("IOException thrown: "+e.getMessage(), e);
            // Since execute declares no checked exceptions, MAMServicesException is unchecked, and
            // runStep-style callers can catch it.
            throw new MAMServicesException("IOException thrown: "+e.getMessage(), e);
        }
    }
}
