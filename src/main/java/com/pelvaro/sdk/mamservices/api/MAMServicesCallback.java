package com.pelvaro.sdk.mamservices.api;

/**
 * Receives the outcome of an asynchronous MAM services call.
 */
public interface MAMServicesCallback {
    void onComplete(MAMServicesResponse response);

    /** Enrollment reports each step as it goes; other calls report none. */
    default void onProgressUpdate(EnrollmentProgress status) {
    }
}
