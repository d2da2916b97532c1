package com.pelvaro.hdx.client.session;

/**
 * A module's CanLoad check failed for the reason given as the message.
 */
class JavaLibraryNotFoundException extends RuntimeException {

    JavaLibraryNotFoundException(String message) {
        super(message);
    }
}
