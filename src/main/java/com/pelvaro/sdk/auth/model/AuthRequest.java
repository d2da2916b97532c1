/*
 * Holds the settings for one authenticated HTTP request, filled in through the generated builder,
 * and turns them into the token manager's TokenRequestParams, mapping the request type by constant
 * name.
 */
package com.pelvaro.sdk.auth.model;

import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;

import java.net.URL;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import okhttp3.RequestBody;

@Builder
@Getter
public class AuthRequest {
    RequestType requestType;
    URL endpointURL;
    String storeURLString;
    Map<String, String> headersMap;
    String authChallengeHeaderString;
    String userID;
    boolean useLikelyToken;
    /**
     * Without this default the builder would leave the flag false; useLikelyToken has no default
     * and stays false.
     */
    @Builder.Default
    boolean showAuthPrompt = true;
    RequestBody body;

    public TokenRequestParams getTokenRequestParams() {

        // Here requestType must be set: a null value throws NullPointerException, and a constant
        // whose name is missing from the other enum throws IllegalArgumentException.
        return new TokenRequestParams(
                endpointURL,
                com.pelvaro.authmanagerlite.data.model.RequestType.valueOf(requestType.name()),
                storeURLString,
                headersMap,
                authChallengeHeaderString,
                userID,
                body,
                useLikelyToken,
                showAuthPrompt
        );
    }

    @Override
    public String toString() {
        // Shows GET when requestType is null and leaves out headers, userID and body.
        return "AuthRequest: " +
                "url=" + endpointURL +
                ", type=" + (requestType == null ? RequestType.GET : requestType).name() +
                ", store=" + storeURLString +
                ", auth=" + authChallengeHeaderString;
    }

    public enum RequestType {
        GET,
        POST,
        HEAD,
        PUT,
        DELETE,
        OPTIONS,
        PATCH
    }
}
