package com.pelvaro.mvpn.mitm2;

import com.pelvaro.mvpn.api.ResponseStatusCode;

/**
 * The gateway session behind a proxied request has expired; carries the session URL.
 */
public class HandlerException extends RuntimeException {
    public HandlerException(String sessionUrl) {
        super(sessionUrl);
    }

    public ResponseStatusCode getErrorCode() {
        return ResponseStatusCode.SESSION_EXPIRED;
    }
}
