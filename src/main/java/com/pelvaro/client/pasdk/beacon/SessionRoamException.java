package com.pelvaro.client.pasdk.beacon;

/**
 * A reason not to roam into a hub session now (no store, no resource, a download running).
 */
class SessionRoamException extends Exception {
    SessionRoamException(String message) {
        super(message);
    }
}
