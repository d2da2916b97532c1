package com.pelvaro.sdk.auth.model;

/**
 * A secondary (service) token issued by the token provider for one request.
 */
public class SecondaryToken extends Token {

    public SecondaryToken(String value) {
        super(value);
    }
}
