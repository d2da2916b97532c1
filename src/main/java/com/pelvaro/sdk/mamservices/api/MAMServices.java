package com.pelvaro.sdk.mamservices.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.mamservices.SdkVersionInfo;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

import java.net.URL;

/**
 * The MAM services client: enrollment, documents and service end-points of one server. Each call
 * with a null callback runs synchronously and returns its response; with a callback it returns
 * null and reports to the callback.
 */
public interface MAMServices {
    URL getServiceEndpointURL(String name);

    EnrollmentConfig getEnrollmentConfig();

    String getUserAgent();

    AppState getAppState();

    /** Reloads the state another process may have stored; true when it changed. */
    boolean syncState(Context ctx);

    MAMServicesResponse enroll(Context ctx, String deviceId, String deviceToken, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse unenroll(Context ctx, String deviceId, String appId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse getAccountsDoc(String deviceId, MAMServicesCallback callback);

    MAMServicesResponse getPoliciesDoc(String deviceId, String deviceToken, String appId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse getResourcesDoc(String deviceId, String deviceToken, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse getDeviceCheck(String deviceId, String deviceToken, String appId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse getSTATicket(String deviceId, String deviceToken, String appId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse authenticateToOnPremNetscaler(String deviceId, String deviceToken, MAMServicesCallback callback);

    /** The version that SdkVersionInfo read from the package. */
    static String getVersionInfo() {
        return SdkVersionInfo.getVersionName();
    }
}
