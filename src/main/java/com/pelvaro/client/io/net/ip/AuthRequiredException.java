package com.pelvaro.client.io.net.ip;

import java.io.IOException;

public class AuthRequiredException extends IOException {

    /**
     * Kept so that the caller can read the server's authentication challenge.
     */
    public final AuthChallengeParser parser;

    AuthRequiredException(AuthChallengeParser parser) {
        super();
        this.parser = parser;
    }

}
