package com.pelvaro.workspace.helper.model;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * What the host app lends the helper's HTTP client; each getter may return null for the default.
 */
public interface IWHClientDependency {
    CookieJar getCookieJar();

    OkHttpClient.Builder getOkHttpClientBuilder();

    String getUserAgent();
}
