package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.mamservices.SdkVersionInfo;

import java.net.URL;

/**
 * The MAM services client: enrollment, documents and service end-points of one server.
 */
public interface MAMServices {
    URL getServiceEndpointURL(String name);

    /** The version that SdkVersionInfo read from the package. */
    static String getVersionInfo() {
        return SdkVersionInfo.getVersionName();
    }
}
