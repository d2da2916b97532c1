package com.pelvaro.sdk.auth.model;

/**
 * Receives the result of an asynchronous AuthSDK token request.
 */
public interface AuthCallback {
    void callback(AuthResult result);
}
