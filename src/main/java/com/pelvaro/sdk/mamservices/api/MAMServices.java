package com.pelvaro.sdk.mamservices.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.mamservices.SdkVersionInfo;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;

import java.net.URL;

import okhttp3.OkHttpClient;

/**
 * The MAM services client: enrollment, documents and service end-points of one server. Each call
 * with a null callback runs synchronously and returns its response; with a callback it returns
 * null and reports to the callback.
 */
public interface MAMServices {
    /** The device's state as the server's X-Citrix-Device-State header last gave it. */
    enum DeviceState { OK, WIPE, LOCK, UNKNOWN }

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

    MAMServicesResponse getServerInfoDoc(String deviceId, MAMServicesCallback callback);

    MAMServicesResponse getEndpointsDoc(String deviceId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse getWorkspaceAccountsDoc(String deviceId, MAMServicesCallback callback);

    MAMServicesResponse getDiscoveryDoc(String deviceId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse registerDevice(String deviceId, String appId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse unregisterDevice(String deviceId, String appId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse getSharefileToken(String deviceId, String appId, MAMServicesCallback callback) throws MAMServicesException;

    MAMServicesResponse getSharefileConnector(String deviceId, String shareFileDeviceId, String appId, MAMServicesCallback callback) throws MAMServicesException;

    DeviceState getDeviceState();

    long getLastDeviceCheckTime();

    NetworkServicesClient getNetworkServicesClient();

    void setNetworkServicesClient(NetworkServicesClient networkClient);

    void setOkHttpClient(OkHttpClient okHttpClient);

    OkHttpClient getOkHttpClient();

    String getServerFQDN();

    void setUserAgent(String ua);

    /** Stores the state for the other processes (syncState reads it back). */
    boolean pushState(Context ctx);

    boolean waitForAsyncAvailability(long timeoutMillis);

    /** The version that SdkVersionInfo read from the package. */
    static String getVersionInfo() {
        return SdkVersionInfo.getVersionName();
    }
}
