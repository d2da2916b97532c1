package com.pelvaro.sdk.googleanalytics.exception;

/** Thrown when the analytics module is used before it is initialized. */
public class GoogleAnalyticsException extends Exception {

    public GoogleAnalyticsException(String message) {
        super(message);
    }
}
