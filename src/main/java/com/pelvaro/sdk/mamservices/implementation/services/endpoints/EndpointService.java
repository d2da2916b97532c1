/*
 * Network service whose complete URL is the base URL that MAMServices holds for this service's
 * inherited name, with nothing appended. execute resolves that URL, fills the request URL only
 * when the caller left it null, always sets the complete and service URLs, then hands off to
 * BaseNetworkService.execute.
 */
package com.pelvaro.sdk.mamservices.implementation.services.endpoints;

import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.BaseNetworkService;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import java.io.IOException;
import java.net.URL;

import okhttp3.Response;

public class EndpointService extends BaseNetworkService {
  @Override
  protected URL buildCompleteUrl(MAMServices mamService, NetworkServicesRequest req) {
    return getServiceEndpointUrl(mamService, req);
  }

  @Override
  public Response execute(MAMServices mamService,
                                          NetworkServicesClient httpClient,
                                          NetworkServicesRequest request) {
    URL completeUrl = buildCompleteUrl(mamService, request);

    if (request.getUrl() == null) {
      request.setUrl(completeUrl);
    }
    request.setCompleteUrl(completeUrl);
    // Repeats the lookup done in buildCompleteUrl, so service and complete URLs are the same
    // value.
    request.setServiceUrl(getServiceEndpointUrl(mamService, request));

    return super.execute(mamService, httpClient, request);
  }

  public EndpointService(String serviceEndpoint) {
    super(serviceEndpoint);
  }

  /**
   * With no registered URL for the name, this throws MAMServicesException wrapping an IOException,
   * so execute fails before any request is sent.
   */
  protected URL getServiceEndpointUrl(MAMServices mamService,
                                            NetworkServicesRequest req) {
     URL baseUri = mamService.getServiceEndpointURL(name);
     if (baseUri == null){
       logger.error("Service Not Available");
       throw new MAMServicesException(new IOException("Service Endpoint '" + name + "' is not available"));
     }

     return baseUri;
  }
}
