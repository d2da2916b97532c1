package com.pelvaro.sdk.mamservices.implementation;

import android.content.Context;

import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;

/** One enrollment run: the user (device id) to enroll, with the context and the callback to report to. */
public class EnrollmentRequest {
    public Context context;
    public String username;
    public String deviceToken;
    public MAMServicesCallback callback;

    @Override
    public String toString() {
        return "EnrollmentRequest{username=" + username + ", deviceToken=" + (deviceToken == null ? "null" : "{...}") + "}";
    }
}
