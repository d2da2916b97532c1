/*
 * Carries the values that CasManager.requestAuthorization checks and copies onto a stored
 * authorization: token, endpoint URL, headers and metadata, all held in public mutable fields.
 */
package com.pelvaro.cas;

import java.util.Map;

public class AuthorizationParams {
    public String eventHubToken;
    public String endpointUrl;
    public Map headers;
    public Map metadata;

    public AuthorizationParams(String endpointUrl, String eventHubToken, Map<String, String> headers, Map<String, String> metadata) {
        this.eventHubToken = eventHubToken;
        this.endpointUrl = endpointUrl;
        this.headers = headers;
        this.metadata = metadata;
    }
}
