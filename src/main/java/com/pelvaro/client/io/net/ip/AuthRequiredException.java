/*
 * IOException carrying the parser of an authentication header; only this package can construct it.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;

public class AuthRequiredException extends IOException {

    public final AuthHeaderParser parser;

    AuthRequiredException(AuthHeaderParser parser) {
        super();
        this.parser = parser;
    }

}
