package com.pelvaro.sdk.mamservices.api;

import java.net.URL;

/**
 * The MAM services client: enrollment, documents and service end-points of one server.
 */
public interface MAMServices {
    URL getServiceEndpointURL(String name);
}
