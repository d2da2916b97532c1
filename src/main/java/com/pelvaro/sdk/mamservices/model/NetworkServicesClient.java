package com.pelvaro.sdk.mamservices.model;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Sends MAM services requests through an OkHttp client.
 */
public class NetworkServicesClient {
    private OkHttpClient okHttpClient;

    public NetworkServicesClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public Response getResponse(NetworkServicesRequest request) throws IOException {
        return okHttpClient.newCall(request.getOkHttpRequest()).execute();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }
}
